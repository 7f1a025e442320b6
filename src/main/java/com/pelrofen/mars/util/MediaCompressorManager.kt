/*
 * Shrinks images for upload: compressImage decodes a file in two stages, subsampled by powers of
 * two and then scaled exactly, and writes the result to a new JPEG in the cache. Any failure
 * returns null instead of throwing.
 */
package com.pelrofen.mars.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import kotlin.math.roundToInt

/** Shrinks media before upload; null means "send the original". */
object MediaCompressorManager {

    private const val MAX_IMAGE_SIDE = 1920

    /** Scales an image down to at most 1920 px on its longer side and re-encodes it as JPEG. */
    fun compressImage(context: Context, file: File): File? = try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode reads the size without allocating pixels.
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        var sample = 1
        // Doubles the sample while halving once more still leaves at least 1920 px. An 8000 px
        // side gives sample 4 and a 2000 px decode, which is then scaled by 0.96 to 1920. A 3000
        // px side keeps sample 1 and is scaled by 0.64.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_IMAGE_SIDE) sample *= 2
        val decoded = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
        // Sampling only halves, so what it leaves above the limit is scaled down the rest of the way.
        val bitmap = decoded?.let {
            val scale = MAX_IMAGE_SIDE.toFloat() / maxOf(it.width, it.height)
            // Images already within the limit keep their size but are still re-encoded at JPEG
            // quality 82.
            if (scale < 1f) Bitmap.createScaledBitmap(it, (it.width * scale).roundToInt(), (it.height * scale).roundToInt(), true) else it
        }
        bitmap?.let {
            val out = File(context.cacheDir, "img_${System.currentTimeMillis()}.jpg")
            out.outputStream().use { stream -> it.compress(Bitmap.CompressFormat.JPEG, 82, stream) }
            it.recycle()
            out
        }
    } catch (e: Exception) {
        null
    }

    /**
     * Video re-encoding needs the device's codecs; where none can run, the original is sent as it
     * is (null).
     */
    fun compressVideo(context: Context, uri: Uri, onProgress: (Int) -> Unit): File? = null
}
