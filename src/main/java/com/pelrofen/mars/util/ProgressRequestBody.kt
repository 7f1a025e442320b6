/*
 * Adapts a file to an OkHttp RequestBody that copies it into the sink in 8 KB reads and calls
 * onProgress each time the whole-number percentage changes.
 */
package com.pelrofen.mars.util

import java.io.File
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/** Streams a file as a request body and reports each new whole percent sent. */
class ProgressRequestBody(
    private val file: File,
    private val contentType: MediaType?,
    private val onProgress: (Int) -> Unit
) : RequestBody() {

    override fun contentType(): MediaType? = contentType

    override fun contentLength(): Long = file.length()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        var sent = 0L
        var lastPercent = -1
        file.source().use { source ->
            while (true) {
                val read = source.read(sink.buffer, 8192)
                if (read == -1L) break
                sent += read
                // Flushing after every chunk pushes it on before the next read, so progress
                // follows what was written out and not what sits in the buffer.
                sink.flush()
                // An empty file reports 100 at once. Example: 20000 of 40000 bytes gives 50, and
                // repeats of the same percent are skipped.
                val percent = if (total > 0) (sent * 100 / total).toInt() else 100
                if (percent != lastPercent) {
                    lastPercent = percent
                    onProgress(percent)
                }
            }
        }
    }
}
