/*
 * Wraps an OkHttp response body so that each read from its source reports to the listener, tagged
 * with the URL. Each report gives the bytes just read, the total length and whether the end was
 * reached. The wrapping source is built on the first call and cached.
 */
package com.draritia.pppbase

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer

/** Wraps a response body and reports each read to a ProgressListener. */
class ProgressResponseBody(
    private val responseBody: ResponseBody,
    private val url: String,
    private val progressListener: ProgressListener
) : ResponseBody() {

    private var bufferedSource: BufferedSource? = null

    override fun contentType(): MediaType? = responseBody.contentType()

    override fun contentLength(): Long = responseBody.contentLength()

    override fun source(): BufferedSource {
        return bufferedSource ?: source(responseBody.source()).buffer().also { bufferedSource = it }
    }

    private fun source(source: Source): Source {
        return object : ForwardingSource(source) {
            override fun read(sink: Buffer, byteCount: Long): Long {
                val bytesRead = super.read(sink, byteCount)
                // At end of stream read gives -1, which is reported as 0 bytes with done set to
                // true.
                progressListener.onProgress(url, if (bytesRead != -1L) bytesRead else 0L,
                    responseBody.contentLength(), bytesRead == -1L)
                return bytesRead
            }
        }
    }
}
