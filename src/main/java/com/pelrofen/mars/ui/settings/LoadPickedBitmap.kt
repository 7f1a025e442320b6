/*
 * Decodes an image picked by content URI into a reduced, mutable ARGB_8888 bitmap for cropping,
 * and reports the outcome with a toast on the main thread.
 */
package com.pelrofen.mars.ui.settings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadPickedBitmap(context: Context, uri: Uri, bmpToCrop: MutableState<Bitmap?>) {
    try {
        // The first pass reads only the image dimensions into opts; no pixels are decoded.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        var sample = 1
        // Doubles the sample until both sides fit within 2000 px; e.g. 5000×3000 gives sample 4,
        // decoding about 1250×750.
        while ((opts.outWidth / sample) > 2000 || (opts.outHeight / sample) > 2000) { sample *= 2 }
        // The stream is opened again because the first pass used it up; a null stream or failed
        // decode leaves bmp null.
        val bmp = context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply {
                inSampleSize = sample; inPreferredConfig = Bitmap.Config.ARGB_8888; inMutable = true
            })
        }
        // Setting Compose state and showing toasts are done on the main thread.
        withContext(Dispatchers.Main) {
            if (bmp != null) {
                bmpToCrop.value = bmp
                Toast.makeText(context, "Снимок в студии...", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "Ошибка чтения", Toast.LENGTH_SHORT).show()
            }
        }
    } catch (e: Exception) {
        // An image that cannot be opened or decoded is reported like an unreadable one
        withContext(Dispatchers.Main) { Toast.makeText(context, "Ошибка чтения", Toast.LENGTH_SHORT).show() }
    }
}
