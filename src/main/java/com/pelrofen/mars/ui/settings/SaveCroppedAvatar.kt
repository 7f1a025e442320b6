/*
 * Encodes the cropped bitmap as JPEG at quality 75, then on the main thread stores the bytes,
 * passes them to the callback and clears the bitmap being cropped.
 */
package com.pelrofen.mars.ui.settings

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveCroppedAvatar(
    cropped: Bitmap,
    onAvatarSelected: (ByteArray) -> Unit,
    localBytes: MutableState<ByteArray?>,
    bmpToCrop: MutableState<Bitmap?>
) {
    val stream = ByteArrayOutputStream()
    // Compression runs on the caller's dispatcher; only the state updates switch to Main.
    cropped.compress(Bitmap.CompressFormat.JPEG, 75, stream)
    withContext(Dispatchers.Main) {
        localBytes.value = stream.toByteArray()
        onAvatarSelected(localBytes.value!!)
        bmpToCrop.value = null
    }
}
