package com.draritia.pppbase

/** Receives download progress; bytesRead is the count for this call only. */
interface ProgressListener {
    /**
     * done is true only on the last call, which reports 0 bytes. contentLength is -1 when unknown.
     * The listener must add up bytesRead itself.
     */
    fun onProgress(url: String, bytesRead: Long, contentLength: Long, done: Boolean)
}
