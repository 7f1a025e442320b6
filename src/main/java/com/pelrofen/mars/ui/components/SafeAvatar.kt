/*
 * Shows an avatar image loaded through Coil when the model is a byte array or a non-blank string.
 * Otherwise it shows the first letter of the fallback text, upper-cased, in bold white. String
 * models become full addresses built on RetrofitClient.baseUrl before loading.
 */
package com.pelrofen.mars.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest

@Composable
fun SafeAvatar(
    model: Any?,
    modifier: Modifier = Modifier,
    fallbackText: String = "?",
    fontSize: TextUnit = 24.sp
) {
    val context = LocalContext.current
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // Null, blank strings and other types all fall through to the letter; byte arrays go to
        // Coil unchanged.
        if (model is ByteArray || (model is String && model.isNotBlank())) {
            // Relative paths are resolved against the server base address
            val finalModel = if (model is String && model.startsWith("/")) {
                // Drops the base's last character first, so a base ending in "/" plus "/a.png"
                // joins with a single slash.
                com.pelrofen.mars.data.api.RetrofitClient.baseUrl.dropLast(1) + model
            } else if (model is String && !model.startsWith("http")) {
                // Any string not starting with "http" (which also covers "https") is appended to
                // the base as is.
                com.pelrofen.mars.data.api.RetrofitClient.baseUrl + model
            } else {
                model
            }

            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(finalModel)
                    .crossfade(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build(),
                contentDescription = "Аватар",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            Text(
                text = fallbackText.take(1).uppercase(),
                color = Color.White,
                fontSize = fontSize,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
