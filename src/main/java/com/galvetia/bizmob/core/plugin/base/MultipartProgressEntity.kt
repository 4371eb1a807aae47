/*
 * Counts the bytes written while a multipart entity is serialized and reports the running total to
 * a listener. writeTo hands the superclass a ProgressOutputStream wrapped around the real stream,
 * with the entity's content length converted to a float as the total. Each write forwards the
 * bytes first, then adds them to the count and calls onProgress with the count and that total.
 */
package com.galvetia.bizmob.core.plugin.base

import java.io.FilterOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.charset.Charset
import org.apache.http.entity.mime.HttpMultipartMode
import org.apache.http.entity.mime.MultipartEntity

class MultipartProgressEntity(mode: HttpMultipartMode?, boundary: String?, charset: Charset?, listener: ProgressListener) : MultipartEntity(mode, boundary, charset) {
    private val listener: ProgressListener

    class ProgressOutputStream(out: OutputStream?, listener: ProgressListener, totalSize: Float) : FilterOutputStream(out) {
        private var transferred: Long = 0
        private val listener: ProgressListener
        private val totalSize: Float

        @Throws(IOException::class)
        override fun write(b: ByteArray, offset: Int, length: Int) {
            out.write(b, offset, length)
            // The count grows only after the wrapped stream accepts the bytes, so a write that
            // throws IOException is not counted.
            transferred += length.toLong()
            listener.onProgress(transferred, totalSize)
        }

        @Throws(IOException::class)
        override fun write(oneByte: Int) {
            out.write(oneByte)
            transferred += 1
            listener.onProgress(transferred, totalSize)
        }

        init {
            this.listener = listener
            this.totalSize = totalSize
        }
    }

    interface ProgressListener {
        fun onProgress(transferredBytes: Long, totalSize: Float)
    }

    override fun writeTo(outstream: OutputStream) {
        super.writeTo(ProgressOutputStream(outstream, listener, contentLength.toFloat()))
    }

    init {
        this.listener = listener
    }
}
