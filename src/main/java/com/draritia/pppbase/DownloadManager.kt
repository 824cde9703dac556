/*
 * Downloads a document set from the server into a temporary directory and then makes it the active
 * set. refreshIndex fetches the index and updates DataManager; if a set meta is pending, it picks
 * the matching set and hands it to downloadVerboseData. downloadVerboseData fetches the node tree,
 * renames page content files and saves the tree, then calls startDownload. startDownload copies
 * files that match the previous version and enqueues one OkHttp call for each remaining file. Each
 * finished file goes through onFileDownloaded, and the last one triggers completeDownload, which
 * swaps the directories in and activates the set. Per-session state lives in maps keyed by a
 * session string and is changed under the instance lock; failDownload and invalidateSession tear
 * it down, while jsonTask marks a pending index or verbose request.
 */
package com.draritia.pppbase

import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Build
import android.os.ParcelFileDescriptor
import com.draritia.pppbase.models.BaseFile
import com.draritia.pppbase.models.DocumentSet
import com.shockwave.pdfium.PdfiumCore
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import fileio.FileCopier
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.buffer
import okio.sink

/**
 * Reached only through getInstance. Download work runs on OkHttp and JSONTask callback threads,
 * while dialogs are touched from those threads and from the UI thread.
 */
class DownloadManager private constructor() {

    /**
     * Set meta whose set should be downloaded once the index arrives. Null means only the index
     * was requested. It is cleared once startDownload has begun.
     */
    @Transient
    private var downloadingSetMetaManager: SetMetaManager? = null
    /**
     * At most one dialog is referenced at a time. It is a spinner during the index and verbose
     * requests and a horizontal bar, in KB, while files download.
     */
    @Transient
    private var progressDialog: ProgressDialog? = null
    /**
     * Called with (true, manager) on success or (false, null) on failure, then set to null so it
     * fires at most once per request.
     */
    @Transient
    private var completionCallback: ((Boolean, SetManager?) -> Unit)? = null

    /**
     * Session key to its OkHttp client. A key present here marks the session as live: failDownload
     * and onFileDownloaded do nothing for sessions missing from this map.
     */
    private var sessions = mutableMapOf<String, OkHttpClient>()
    /**
     * Session key to the set being downloaded. A non-empty map is what hasActiveDownload reports.
     */
    private var downloadingSetManagers = mutableMapOf<String, SetManager>()

    /**
     * Bytes counted so far for each session, across all of its files. The dialog shows this
     * divided by 1024.
     */
    private var sessionBytes = mutableMapOf<String, Long>()
    /**
     * Per session, each downloaded URL mapped to the size the set listed for it. The progress
     * listener uses it to top up a finished file to its full size.
     */
    private var expectedSizes = mutableMapOf<String, MutableMap<String, Long>>()
    /**
     * Per session, each downloaded URL mapped to the bytes counted for it. Only URLs registered
     * here receive progress; copied files are never added.
     */
    private var downloadedPerFile = mutableMapOf<String, MutableMap<String, Long>>()
    // Files each session still waits for; the one that brings it to 0 completes the set.
    private var remainingFiles = mutableMapOf<String, Int>()

    /**
     * Time in milliseconds of the last index response that got past the globalData check. Starts
     * at 0, so a refresh is due at first.
     */
    @Transient
    private var lastRefreshTime: Long = 0
    /**
     * The index or verbose request in flight. Non-null also signals that the request phase has not
     * been cancelled: failDownload(null) and cancelAllSessions clear it, and both request
     * callbacks check it.
     */
    @Transient
    private var jsonTask: JSONTask? = null

    /**
     * Must run while holding the instance lock, which downloadVerboseData does, so callbacks
     * cannot see the session before remainingFiles is set. The session key joins the set id and
     * the current time in milliseconds; set 42 gives "42__" followed by the millis, so repeat
     * downloads of one set get distinct keys.
     */
    private fun startDownload(downloadingSetManager: SetManager, sourceSetManagers: List<SetManager>) {
        val session = downloadingSetManager.documentSet.getId().toString() + "__" + System.currentTimeMillis().toString()
        // bytesRead is treated as a delta added to the running count. On done the delta is
        // replaced by expected minus counted, so each file ends exactly at its listed size. For
        // example, expected 5000 with 4800 counted adds 200.
        val progressListener = object : ProgressListener {
            override fun onProgress(url: String, bytesRead: Long, contentLength: Long, done: Boolean) {
                // This locks the DownloadManager, as every change to the session maps does.
                synchronized(this@DownloadManager) {
                    // After invalidateSession removes these maps, late progress from cancelled
                    // calls finds nothing and is ignored.
                    downloadedPerFile[session]?.let { perFile ->
                        perFile[url]?.let { oldValue ->
                            var delta = bytesRead
                            if (done) {
                                delta = expectedSizes.get(session)!!.get(url)!! - oldValue
                            }
                            perFile[url] = oldValue + delta
                            sessionBytes[session] = sessionBytes.get(session)!! + delta
                            // Integer KB, so 2500 bytes shows as 2.
                            progressDialog?.progress = (sessionBytes.get(session)!! / 1024).toInt()
                        }
                    }
                }
            }
        }

        // One client per session, so invalidateSession can cancel just this session's calls
        // through its dispatcher. The interceptor wraps every response body so that reads report
        // progress under the request URL, which is the key the listener looks up.
        val client = OkHttpClient.Builder()
            .addNetworkInterceptor { chain ->
                val originalResponse = chain.proceed(chain.request())
                originalResponse.newBuilder()
                    .body(ProgressResponseBody(originalResponse.body()!!, originalResponse.request().url().toString(), progressListener))
                    .build()
            }
            .build()

        // Registered before any call is enqueued, so onResponse can find the manager and
        // failDownload can find the session even for the earliest failure.
        cacheSession(session, client, downloadingSetManager)

        Util.Log("Creating tasks for session $session")

        val backgroundTasks = mutableListOf<Call>()
        var totalSize = 0L
        progressDialog?.setMessage("Copying old files...")

        // Older sets whose node tree fails to load are logged and dropped. Their files are then
        // simply downloaded instead of copied.
        val existingSets = sourceSetManagers.mapNotNull { sourceGuide ->
            try {
                sourceGuide.loadNodeTree(null)
                sourceGuide
            } catch (e: Exception) {
                Util.Log("Bad source SetManager ${sourceGuide.documentSet.getId()}. Skipping.")
                null
            }
        }

        // The lock is held here, so a progress callback for a call enqueued in the loop below
        // waits until its URL has been registered.
        sessionBytes.put(session, 0)
        expectedSizes.put(session, mutableMapOf())
        downloadedPerFile.put(session, mutableMapOf())

        // Content and icon files are handled alike. Each name must resolve inside both the tmp
        // directory and the cache directory, because the file is first written to the cache and
        // then moved; a name like "../x" fails the whole session.
        for (file in downloadingSetManager.contentFilesByName.values + downloadingSetManager.iconFilesByName.values) {
            if (!isInsideDirectory(downloadingSetManager.getTmpFile(), file.fileName()) ||
                !isInsideDirectory(DataManager.mainActivity()!!.cacheDir, file.fileName())) {
                failDownload(session, silent = false, errorMessage = "Invalid file name: " + file.fileName())
                return
            }
            // A network call is made, and its size counted toward the dialog maximum, only when no
            // older set supplied a matching copy.
            if (!copyFromExistingSet(file, existingSets, downloadingSetManager.getTmpFile())) {
                try {
                    backgroundTasks.add(startFileDownload(file, session, client))
                    expectedSizes[session]!![file.url()] = file.size().toLong()
                    downloadedPerFile[session]!![file.url()] = 0
                    totalSize += file.size()
                } catch (e: IllegalArgumentException) {
                    failDownload(session, silent = false, errorMessage = "Invalid URL: " + file.url())
                    return
                } catch (e: Exception) {
                    failDownload(session, silent = false, exception = e)
                    return
                }
            }
        }

        // startDownload runs under the DownloadManager lock, so no file counts down before this.
        remainingFiles[session] = backgroundTasks.size

        // The older sets were loaded only for copying, so their data is released once the loop is
        // done.
        existingSets.forEach { it.unloadData() }

        // Every file was copied, so no call will ever count down. The set is completed right here
        // instead.
        if (backgroundTasks.isEmpty()) {
            try {
                completeDownload(session, downloadingSetManager)
            } catch (e: Exception) {
                failDownload(session, silent = false, exception = e)
            }
        } else {
            (DataManager.mainActivity()!!).runOnUiThread {
                progressDialog?.dismiss()
                progressDialog = createProgressDialog(ProgressDialog.STYLE_HORIZONTAL)
                progressDialog?.max = (totalSize / 1024).toInt()
                progressDialog?.setProgressNumberFormat("%1d KB/%2d KB")
                progressDialog?.show()
                progressDialog?.setMessage("Downloading ${backgroundTasks.size} ${if (backgroundTasks.size == 1) "file" else "files"}...")
            }
        }
    }

    /**
     * Returns null when no activity is visible, which is why callers use ?. on the dialog.
     * Cancelling the dialog cancels pending work and fails every session.
     */
    private fun createProgressDialog(style: Int): ProgressDialog? {
        val activity = DataManager.getInstance().visibleActivity ?: return null
        return ProgressDialog (activity).apply {
            setProgressStyle(style)
            setCancelable(true)
            setMessage("Downloading...")
            setCanceledOnTouchOutside(false)
            setOnCancelListener {
                Util.CancelPending()
                cancelAllSessions()
            }
        }
    }

    /**
     * Enqueues the call asynchronously and returns it straight away. startDownload only counts the
     * returned calls. The callbacks run on OkHttp's threads.
     */
    private fun startFileDownload(file: BaseFile, session: String, client: OkHttpClient): Call {
        val request = Request.Builder().url(file.url()).build()
        Util.Log("${file.fileName()}: downloading ${file.url()}")
        val call = client.newCall(request)

        call.enqueue(object : Callback {
            @Throws(FileNotFoundException::class)
            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every return path, including the early failures.
                response.use { response ->
                    val downloadingSetManager = downloadingSetManagers[session] ?: return

                    val statusCode = response.code()
                    // A 403 is reported as a timeout: because no message is passed, failDownload
                    // maps the SocketTimeoutException to the timeout text and the plain
                    // retry-style alert. Any other non-200 status reports the file name, the code
                    // and the body text.
                    if (response.code() != 200) {
                        if (statusCode == 403) {
                            failDownload(session, silent = false, exception = SocketTimeoutException("The download has timed out."), forceRetry = false)
                        } else {
                            failDownload(session, silent = false, errorMessage = "Failed to download ${file.fileName()}: statusCode is ${statusCode} for session. Error is ${response.body()?.string()}.")
                        }
                        return
                    }

                    val cacheDir = DataManager.mainActivity()!!.cacheDir
                    // Checked again at write time, since the name decides where the body is
                    // written.
                    if (!isInsideDirectory(cacheDir, file.fileName()) ||
                        !isInsideDirectory(downloadingSetManager.getTmpFile(), file.fileName())) {
                        failDownload(session, silent = false, errorMessage = "Invalid file name: " + file.fileName())
                        return
                    }
                    // The body is streamed to the cache directory first. onFileDownloaded then
                    // moves it into the set's tmp directory.
                    val tmpName = File(cacheDir, file.fileName())
                    val sink = tmpName.sink().buffer()
                    try {
                        // use closes the sink even when the copy fails. A partial write fails the
                        // whole session.
                        sink.use { it.writeAll(response.body()!!.source()) }
                    } catch (e: IOException) {
                        failDownload(session, silent = false, exception = e)
                        return
                    }

                    onFileDownloaded(file.fileName(), session, tmpName, downloadingSetManager)
                }
            }

            // Network errors land here, and so do calls cancelled by invalidateSession. For those
            // the session is already gone, so failDownload logs and returns before any alert or
            // callback.
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                failDownload(session, silent = false, exception = e)
            }
        })

        return call
    }

    /**
     * Canonical paths resolve ".." and links. The result must start with the base path plus a
     * separator, so "a/b.pdf" passes, while "../x" and "." (which resolves to the base itself)
     * fail. Canonicalization errors count as outside.
     */
    private fun isInsideDirectory(base: File, name: String): Boolean {
        return try {
            File(base, name).canonicalPath.startsWith(base.canonicalPath + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * A file matches when an older set has an entry of the same name, in either its content or its
     * icon map, with an equal non-null checksum or an equal non-null identifier. The first
     * matching set decides the outcome: true if the copy succeeds, false if it fails, without
     * trying later sets.
     */
    private fun copyFromExistingSet(file: BaseFile, existingSets: List<SetManager>, copyTo: File): Boolean {
        for(existingSetManager in existingSets) {
            val existingFile: BaseFile? = existingSetManager.contentFilesByName[file.fileName()] ?: existingSetManager.iconFilesByName[file.fileName()]
            if (((existingFile?.checksum() != null) && existingFile.checksum() == file.checksum()) || ((existingFile?.identifier() != null) && existingFile.identifier() == file.identifier())) {
                Util.Log("Copying file: ${file.fileName()} from set id ${existingSetManager.documentSet.getId()}")
                try {
                    FileCopier.copyFile(File(existingSetManager.getSetFile(), file.fileName()), File(copyTo, file.fileName()))
                    return true
                } catch (e: IOException) {
                    Util.Log("Failed to copy ${file.fileName()} from set ${existingSetManager.documentSet.getId()}.")
                }
                return false
            }
        }
        return false
    }

    /**
     * Runs while the index request's jsonTask is still set; that task's callback calls this. An
     * inaccessible set meta shows an alert and ends the request phase.
     */
    private fun downloadVerboseData(downloadingSetManager: SetManager) {
        val setVersion = downloadingSetManager.getSetMetaManager()
        if (!setVersion.isAccessible()) {
            Util.ShowAlert(R.string.all_file_permission_title, Util.GetString(R.string.all_file_permission_message, setVersion.offlineMessage), null, false, false, false, false)
            failDownload(null, false)
            return
        }

        // If the same set id is already downloading in some session, that existing session is
        // failed and this request stops.
        val existingDownload = downloadingSetManagers.asSequence().firstOrNull { it.value.documentSet.getId() == downloadingSetManager.documentSet.getId() }
        if (existingDownload != null) {
            failDownload(existingDownload.key, silent = false, errorMessage = "Attempt to download files for documentSet ${downloadingSetManager.documentSet.getId()} which already has a download in progress (session ${existingDownload.key}.")
            return
        }

        // The tmp directory is emptied and recreated so no files are left from an earlier attempt.
        // Only the parent of the set directory is created, because completeDownload replaces the
        // set directory itself.
        try {
            downloadingSetManager.getTmpFile().deleteRecursively()
            downloadingSetManager.getTmpFile().mkdirs()
            downloadingSetManager.getSetFile().parentFile?.mkdirs()
        } catch (e: Exception) {
            failDownload(null, silent = false, exception = e)
            return
        }

        // The currently downloaded version of this set meta, if any, becomes the copy source and
        // sets updating=true in the query.
        val sourceSetVersion = setVersion.manager
        val sourceSetManagers = if ((sourceSetVersion != null) && sourceSetVersion.isDownloaded()) {
            listOf(sourceSetVersion)
        } else {
            listOf()
        }

        val endpoint = "api/v1/set/${downloadingSetManager.documentSet.getId()}/?appVerbose=true&debug=${if (Util.GetEnvironment()== Util.DebugEnvironment()) "true" else "false"}&updating=${if (sourceSetManagers.isNotEmpty()) "true" else "false"}"
        Util.Log("Downloading $endpoint")

        // A null jsonTask here means failDownload or cancelAllSessions ran after the index
        // request, so the set is not fetched. Otherwise the task is replaced by one for this
        // request.
        synchronized(this@DownloadManager) {
            // A missing index task means the refresh was cancelled in the meantime
            if (jsonTask != null) {
                jsonTask = JSONTask()
                jsonTask!!.execute(JSONTask.ApiRequest(endpoint, null) verbose@{ jsonData, statusCode, errorString ->
                    if (errorString != null) {
                        // 503 shows a maintenance alert. A "Cancelled" error string ends quietly.
                        // Any other error is shown through failDownload.
                        if (statusCode == 503) {
                            Util.ShowAlert(R.string.maintenance_title, errorString, null, false, false, false, false)
                            failDownload(null, silent = false)
                        } else if (errorString == "Cancelled") {
                            Util.Log("Cancelled by user.")
                            failDownload(null, silent = false)
                        } else {
                            Util.Log("Error in downloadVerboseData:")
                            failDownload(null, silent = false, errorMessage = errorString)
                        }
                        return@verbose
                    }

                    if (statusCode != 200) {
                        failDownload(null, silent = false, errorMessage = "downloadVerboseData received http code $statusCode")
                        return@verbose
                    }

                    // The response is decoded untyped into a string-keyed map, and nodeTree must
                    // be an object within it.
                    val moshi: Moshi = Moshi.Builder().build()
                    val type = Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
                    val adapter: JsonAdapter<Map<String, Any>> = moshi.adapter(type)

                    val jsonMap = adapter.fromJson(jsonData)

                    if (jsonMap == null) {
                        failDownload(null, silent = false, errorMessage = "Unexpected response from verbose set")
                        return@verbose
                    }

                    @Suppress("UNCHECKED_CAST")
                    val nodeTree = jsonMap["nodeTree"] as? MutableMap<String, Any>

                    if (nodeTree == null) {
                        failDownload(null, silent = false, errorMessage = "Missing or malformed nodeTree in downloadVerboseData response.")
                        return@verbose
                    }

                    // The node tree is loaded before the verbose data, and either step failing
                    // ends the request phase.
                    try {
                        downloadingSetManager.loadNodeTreeFromMap(nodeTree)
                    } catch (e: Exception) {
                        failDownload(null, silent = false, exception = e)
                        return@verbose
                    }
                    if (!downloadingSetManager.loadVerboseData(jsonMap)) {
                        failDownload(null, silent = false)
                        return@verbose
                    }

                    // For restricted sets without access, the prompt runs on the UI thread. Cancel
                    // ends the request phase, while retry calls this method again. jsonTask is
                    // left set on this path, so the retry passes the cancellation check.
                    if (setVersion.setMeta.restricted && !UserAccount.hasAccess(downloadingSetManager.documentSet.getSetMetaId())) {
                        (DataManager.mainActivity()!!).runOnUiThread {
                            UserAccount.showAccessPrompt(downloadingSetManager.documentSet.getSetMetaId(), R.string.storage_missing_title, R.string.storage_missing_message, Pair("Cancel") { _, _ ->
                                Util.CancelPending()
                                failDownload(null)
                            }) { _, _ ->
                                Util.CancelPending()
                                downloadVerboseData(downloadingSetManager)
                            }
                        }
                        return@verbose
                    }

                    // Node keys are parsed as page numbers with toInt. Each content file is
                    // re-keyed under a page-suffixed name, so "guide.pdf" on node "3" becomes
                    // "guide-3.pdf".
                    downloadingSetManager.contentNodesByUid.entries.forEach { entry ->
                        val pageNumber = entry.key.toInt()
                        val pageData = entry.value
                        pageData.getContent()?.let {
                            downloadingSetManager.contentFilesByName.remove(it.fileName())
                            it.setFileName("${File(it.fileName()).nameWithoutExtension}-${pageNumber}.${File(it.fileName()).extension}" )
                            downloadingSetManager.contentFilesByName[it.fileName()] = it
                        }
                    }
                    // The tree is saved into the tmp directory so it carries the renamed file
                    // names and is copied along with the files in completeDownload.
                    if (!downloadingSetManager.saveNodeTree(downloadingSetManager.getTmpFile())) {
                        failDownload(null, silent = false, errorMessage = "Unable to save verbose data.")
                        return@verbose
                    }

                    // Checked again under the lock because the user may cancel while the response
                    // is parsed. This lock also satisfies startDownload's requirement. Clearing
                    // jsonTask ends the request phase; from here the live session in the maps
                    // governs.
                    synchronized(this@DownloadManager) {
                        if (jsonTask == null) {
                            Util.Log("Ephemeral session is nil prior to calling downloadFiles, indicating the download was cancelled.")
                        } else {
                            startDownload(downloadingSetManager, sourceSetManagers)
                            downloadingSetMetaManager = null
                            jsonTask = null
                        }
                    }
                    // startDownload has already read the file maps and captured each file in its
                    // callback, so the set's loaded data can be released.
                    downloadingSetManager.unloadData()
                })
                return
            }
            Util.Log("No ephemeral session prior to downloadVerboseData task, indicating the download was cancelled.")
        }
    }

    /**
     * The single failure path. A null sessionId ends the request phase by cancelling jsonTask,
     * while a session id tears down that file session. The local errorMessage shadows the
     * parameter so it can be derived from the exception.
     */
    private fun failDownload(sessionId: String?, silent: Boolean = false, errorMessage: String? = null, exception: Exception? = null, forceRetry: Boolean = false) {
        synchronized(this@DownloadManager) {
            var showRetry = forceRetry
            var errorMessage: String? = errorMessage

            progressDialog?.dismiss()
            progressDialog = null

            // An explicit message wins. Otherwise socket timeouts and other socket errors,
            // including ConnectException, get localized text and the plain alert. Any other
            // exception uses its own message, or a fixed fallback when that is null.
            if (errorMessage == null && exception != null) {
                errorMessage = when(exception) {
                    is SocketTimeoutException -> {
                        showRetry = true
                        Util.GetString(R.string.socket_timeout_error)
                    }
                    is SocketException -> {
                        showRetry = true
                        Util.GetString(R.string.socket_error, "Exception: ${exception.localizedMessage}")
                    }
                    else -> {
                        showRetry = false
                        exception.localizedMessage
                    }
                }
                if (errorMessage == null) {
                    errorMessage = "Unexpected exception occurred."
                }
            }

            var downloadingSetManager: SetManager? = null

            //there was an active session
            if (sessionId != null) {
                // An unknown session returns before the alert and callback. When several files of
                // one session fail, only the first one to get the lock reports; the rest stop
                // here.
                val session = sessions[sessionId]
                if (session == null) {
                    Util.LogError("Failed to retrieve session for session $sessionId in failDownload.")
                    return
                }

                // The callback still fires with false so the caller is not left waiting, then the
                // session is removed.
                downloadingSetManager = downloadingSetManagers[sessionId]
                if (downloadingSetManager == null) {
                    Util.LogError("Failed to retrieve downloadingSetManager for session $sessionId in failDownload.")
                    completionCallback?.invoke(false, null)
                    completionCallback = null
                    invalidateSession(sessionId)
                    return
                }

                //clean out the failed files
                downloadingSetManager.getTmpFile().deleteRecursively()

                Util.Log("Failed download for session $sessionId ($session)")
                invalidateSession(sessionId)
            } else {
                jsonTask?.cancel(true)
                jsonTask = null
            }

            // Nothing is shown when there is no message, as with a plain cancel, or when silent is
            // set. The non-retry alert adds the set title, which is null in the request phase.
            if ((errorMessage != null) && !silent) {
                if (showRetry) {
                    Util.ShowAlert(R.string.download_error, errorMessage, null, false, false, false, false)
                } else {
                    val userName = downloadingSetManager?.getSetMetaManager()?.getTitle()
                    Util.ShowAlert(R.string.download_error, Util.GetString(R.string.download_failed_user, errorMessage, userName), null, false, false, false, false)
                }
            }

            completionCallback?.invoke(false, null)
            completionCallback = null
        }
    }

    /**
     * Runs on an OkHttp thread once a body is fully written to tmpName in the cache directory.
     */
    private fun onFileDownloaded(fileName: String, session: String, tmpName: File, downloadingSetManager: SetManager) {
        Util.Log("Finished downloading $fileName from session $session.")

        val tmpDirectory = downloadingSetManager.getTmpFile()

        val file = File(tmpDirectory, fileName)

        // A session that has gone away leaves the cache file where it is. If renameTo fails but
        // the target already exists, the call is treated as a repeated delivery and processing
        // continues.
        synchronized(this@DownloadManager) {
            sessions[session] ?: return

            try {
                if (!tmpName.renameTo(file)) throw IOException("Unable to rename $tmpName to $file")
            } catch (exception: Exception) {
                if (file.exists()) {
                    Util.LogError("It seems that didFinishDownloadingTo was called twice. Ignoring.")
                } else {
                    failDownload(session, silent = false, errorMessage = "Failed to download $fileName: Unable to move temporary file to tmpDirectory.")
                    return
                }
            }
        }

        // A PDF is checked by opening and closing it with PdfiumCore. Any failure, such as a
        // truncated body, fails the session.
        if (fileName.endsWith(".pdf")) {
            try {
                val activity: TabsFragmentActivity = DataManager.mainActivity()!!
                val pdfiumCore = PdfiumCore(activity)
                val fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                fileDescriptor.use { pdfiumCore.closeDocument(pdfiumCore.newDocument(it)) }
            } catch (e: Exception) {
                failDownload(session, silent = false, errorMessage = "Downloaded file $fileName ($file) cannot be opened as a PDF.")
                return
            }
        }

        // Counted down under the lock, so with 3 files only the one that finishes last sees 0.
        // A failed session has no count left, and none of its files completes it.
        val remaining = synchronized(this@DownloadManager) {
            // A missing session yields null rather than 0, so it never completes.
            remainingFiles[session]?.minus(1)?.also { remainingFiles[session] = it }
        }
        if (remaining == 0) {
            try {
                completeDownload(session, downloadingSetManager)
            } catch (e: Exception) {
                failDownload(session, silent = false, exception = e)
            }
        }
    }

    /**
     * Callers hold the instance lock. All per-session entries are dropped before the client is
     * cancelled, so the onFailure callbacks from cancelled calls find nothing to act on. Files,
     * the dialog and the completion callback are left to the caller.
     */
    private fun invalidateSession(session: String) {
        Util.Log("Invalidating session $session")

        downloadingSetManagers.remove(session)

        sessionBytes.remove(session)
        downloadedPerFile.remove(session)
        expectedSizes.remove(session)
        remainingFiles.remove(session)

        val okHttpClient: OkHttpClient? = sessions.remove(session)
        if (okHttpClient == null) {
            Util.LogError("No session for identifier $session, can't invalidate.")
            return
        }

        okHttpClient.dispatcher().cancelAll()
    }

    /**
     * Callers catch the thrown IOException and turn it into failDownload.
     */
    @Throws(IOException::class)
    private fun completeDownload(session: String, downloadingSetManager: SetManager) {
        // The set directory is replaced by a copy of the tmp directory before anything is
        // activated.
        Util.Log("Completed full download of SetManager ${downloadingSetManager.documentSet.getId()} (${downloadingSetManager.getSetMetaManager().getTitle()})")

        downloadingSetManager.getSetFile().deleteRecursively()
        FileCopier.copyDirectory(downloadingSetManager.getTmpFile(), downloadingSetManager.getSetFile())

        // The current set is deactivated and its user-supplied data saved and cleared before the
        // new set is loaded.
        val currentSetManager: SetManager? = DataManager.activeSetManager
        if (currentSetManager != null) {
            DataManager.setActiveSetManager(null, false)

            DataManager.getInstance().saveState()
            currentSetManager.unloadData()
            currentSetManager.getSetMetaManager().saveUserSuppliedData()
            currentSetManager.getSetMetaManager().clearUserSuppliedData()
        }

        // The new set's tree is reloaded from its installed directory, and its set-meta state is
        // reset so no update is flagged.
        val setVersion = downloadingSetManager.getSetMetaManager()
        downloadingSetManager.loadNodeTree(null)
        setVersion.resetState()
        setVersion.updateAvailable = false

        DataManager.setActiveSetManager(downloadingSetManager, false)
        // Read before manager is overwritten below. The older version's files are deleted only
        // when its set id differs from the one just installed.
        val prevVersion = setVersion.manager
        if ((prevVersion != null) && (prevVersion.documentSet.getId() != downloadingSetManager.documentSet.getId())) {
            prevVersion.deleteSetFiles()
        }
        setVersion.manager = downloadingSetManager
        DataManager.getInstance().saveState()

        if (UserAccount.isSignedIn()) {
            UserAccount.syncSet(downloadingSetManager, true) {}
        }

        (DataManager.mainActivity()!!).runOnUiThread {
            UserAccount.registerSet(downloadingSetManager) {}
        }

        // The callback fires before the session is invalidated. Dialog dismissal is posted to the
        // UI thread, so it can run after this method returns.
        completionCallback?.invoke(true, downloadingSetManager)
        completionCallback = null

        synchronized(this@DownloadManager) {
            (DataManager.mainActivity()!!).runOnUiThread {
                progressDialog?.dismiss()
                progressDialog = null
            }

            Util.Log("Download is finished. Sending invalidateAndClear for session $session")
            invalidateSession(session)
        }
    }

    /**
     * With a request already in flight, the call only replaces the pending set meta and callback,
     * adds a spinner if asked, and returns. The request already running picks them up. While files
     * are downloading, the call returns without invoking the callback.
     */
    fun refreshIndex(downloadingSetMetaManager: SetMetaManager?, notify: Boolean, completionCallback: ((Boolean, SetManager?) -> Unit)?) {
        val dataManager = DataManager.getInstance()

        // new is true until a successful index response has been received once, after which
        // reportedOS stays saved.
        val new = if (dataManager.reportedOS) "false" else "true"
        val debug = if (Util.GetEnvironment()== Util.DebugEnvironment()) "true" else "false"
        var indexEndpoint = "api/v1/index/?device=android&os=${Build.VERSION.SDK_INT}&new=$new&debug=$debug"
        if (Util.HasSetMetaOverride()) {
            indexEndpoint += "&setMeta=${Util.GetSetMetaOverride()}"
        }

        synchronized(this@DownloadManager) {
            if (jsonTask != null) {
                if (downloadingSetMetaManager !== null) {
                    this@DownloadManager.downloadingSetMetaManager = downloadingSetMetaManager
                    Util.Log("Ephemeral session exists in refreshIndex, piggybacking downloadingSetMetaManager.")
                }
                if (completionCallback != null) {
                    this@DownloadManager.completionCallback = completionCallback
                    Util.Log("Ephemeral session exists in refreshIndex, piggybacking completion.")
                }
                if ((progressDialog == null) && notify) {
                    progressDialog = createProgressDialog(ProgressDialog.STYLE_SPINNER)
                    progressDialog?.show()
                }
                return
            }
            if (hasActiveDownload()) {
                Util.Log("There is a download in progress, not beginning an index refresh.")
                return
            }
            this@DownloadManager.downloadingSetMetaManager = downloadingSetMetaManager
            this@DownloadManager.completionCallback = completionCallback

            // Offline ends with a ConnectException, which failDownload treats as a socket error
            // with the plain alert. It is silent when notify is false.
            if (!Util.IsOnline()) {
                failDownload(null, !notify, exception = ConnectException("No Internet connection"))
                return
            }

            if ((progressDialog == null) && notify) {
                progressDialog = createProgressDialog(ProgressDialog.STYLE_SPINNER)
                progressDialog?.show()
            }

            Util.Log("Downloading $indexEndpoint")
            jsonTask = JSONTask()

            // notify=false suppresses alerts for most failures: errors pass !notify as silent, and
            // the 503 alert is shown only when notifying.
            jsonTask!!.execute(JSONTask.ApiRequest(indexEndpoint, null) index@{ jsonData, statusCode, errorString ->
                if (errorString != null) {
                    if (statusCode == 503) {
                        if (notify) {
                            Util.ShowAlert(R.string.maintenance_title, errorString, null, false, false, false, false)
                        }
                        failDownload(null, silent = false)
                    } else if (errorString == "Cancelled") {
                        Util.Log("Cancelled by user.")
                        failDownload(null, silent = false)
                    } else {
                        Util.Log("Error in refreshIndex:")
                        failDownload(null, !notify, errorMessage = errorString)
                    }
                    return@index
                }

                if (statusCode != 200) {
                    failDownload(null, !notify, errorMessage = "refreshIndex received HTTP code $statusCode")
                    return@index
                }

                if (jsonData == null) {
                    failDownload(null, !notify, errorMessage = "refreshIndex received null jsonData")
                    return@index
                }

                if (!dataManager.reportedOS) {
                    dataManager.reportedOS = true
                    dataManager.saveState()
                }

                // This instance also carries the DocumentSet adapter and is reused below to parse
                // the chosen set.
                val moshi: Moshi = Moshi.Builder().add(DocumentSet.PubLevelJsonAdapter()).build()
                val mapType = Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
                val jsonAdapter: JsonAdapter<Map<String, Any?>> = moshi.adapter(mapType)

                val data = jsonAdapter.fromJson(jsonData)
                if (data == null) {
                    failDownload(null, !notify, errorMessage = "Unexpected response from index")
                    return@index
                }

                @Suppress("UNCHECKED_CAST")
                val globalData = data["globalData"] as? Map<String, Any?>
                if (globalData == null) {
                    failDownload(null, !notify, errorMessage = "Missing or malformed globalData from index response")
                    return@index
                }

                // Set once globalData is present, before the remaining checks, so later failures
                // still push back the next due refresh.
                lastRefreshTime = System.currentTimeMillis()

                (data["messages"] as? List<Any?>)?.let { messages ->
                    dataManager.loadAppMessages(messages)
                }

                (globalData["tosText"] as? String)?.let { tosText ->
                    var newTOSText: String = tosText.replace("{name}", Util.GetAppFriendlyName())
                    newTOSText = newTOSText.replace("{location}", Util.GetTosLocation())
                    Util.GetTosHeader()?.let { siteText ->
                        newTOSText = "\n$siteText\n$newTOSText"
                    }
                    Util.GetTosFooter()?.let { siteText ->
                        newTOSText += "\n$siteText"
                    }
                    dataManager.termsOfService = newTOSText
                    dataManager.termsOfServiceVersion = globalData.get("tosDate") as String
                } ?: run {
                    failDownload(null, !notify, errorMessage = "Missing/unexpected tosText from index response")
                    return@index
                }

                // These casts assume the three lists are present and shaped as given.
                @Suppress("UNCHECKED_CAST") val setData: List<Map<String, Any?>> = data["sets"] as List<Map<String, Any?>>
                @Suppress("UNCHECKED_CAST") val setMetaData: List<Map<String, Any?>> = data["setMetas"] as List<Map<String, Any?>>
                @Suppress("UNCHECKED_CAST") val geoRegionData: List<Map<String, Any?>> = data["regions"] as List<Map<String, Any?>>

                dataManager.updateFromNewIndex(setMetaData, setData, geoRegionData)

                // A null pending set meta means only the index was wanted. Contacts are refreshed
                // for the active set and the request phase ends. The callback is deferred until
                // terms are accepted when the served version differs from the accepted one, with a
                // null accepted version compared as "".
                val setMetaId: Int
                synchronized(this@DownloadManager) {
                    val pendingSetMetaManager = this@DownloadManager.downloadingSetMetaManager
                    if (pendingSetMetaManager == null) {
                        // Only the index was requested, no set download follows
                        DataManager.activeSetManager?.let {
                            downloadContactData(it.documentSet.getSetMetaId())
                        }

                        jsonTask = null

                        progressDialog?.dismiss()
                        progressDialog = null

                        (DataManager.mainActivity()!!).runOnUiThread {
                            Util.Log("Finished refreshIndex.")
                            DataManager.getInstance().saveState()

                            val tosPromptBlock: () -> Unit = {
                                this@DownloadManager.completionCallback?.invoke(true, null)
                                this@DownloadManager.completionCallback = null
                            }

                            if ((dataManager.termsOfServiceVersion != (dataManager.acceptedTOSVersion?: ""))) {
                                Util.ShowTermsOfService({ _: DialogInterface, _: Int ->
                                    tosPromptBlock()
                                }, null)
                            } else {
                                tosPromptBlock()
                            }
                        }
                        return@index
                    }
                    // Read under the lock, since refreshIndex may have replaced it while the index
                    // was in flight.
                    setMetaId = pendingSetMetaManager.getSetId()
                }

                downloadContactData(setMetaId)

                // Moshi decodes untyped JSON numbers as Double, so setMeta is converted before
                // comparing. If several sets match, the last one wins.
                val setJson: Map<String, Any?>? = setData.findLast {
                    val setMeta = it.get("setMeta") as Double
                    setMeta.toInt() == setMetaId
                }

                if (setJson == null) {
                    failDownload(null, silent = false, errorMessage = "No Set found for SetMeta $setMetaId")
                    return@index
                }

                // The selected map is re-serialized and parsed again as a DocumentSet, using the
                // adapter registered on this Moshi.
                val setJsonData = jsonAdapter.toJson(setJson)
                val documentSet = moshi.adapter(DocumentSet::class.java).fromJson(setJsonData)

                if (documentSet == null) {
                    failDownload(null, silent = false, errorMessage = "Invalid JSON for Set matching SetMeta $setMetaId")
                    return@index
                }

                // The size is in bytes, shown as whole MB plus one. 5,000,000 bytes gives 4 + 1 =
                // 5.
                if ((Util.GetStorageLocation(documentSet.getTotalSize()) == Util.StorageLocation.None)) {
                    val displaySize = documentSet.getTotalSize() / 1024 / 1024 + 1
                    failDownload(null, false, errorMessage = Util.GetString(R.string.device_storage_insufficient_message, displaySize), forceRetry = true)
                    return@index
                }

                // jsonTask is still set, which lets downloadVerboseData's cancellation check pass.
                downloadVerboseData(SetManager(documentSet))
            })
        }
    }

    /**
     * Both maps must gain the key together: failDownload looks the session up in sessions first
     * and the manager second.
     */
    private fun cacheSession(session: String, client: OkHttpClient, downloadingManager: SetManager) {
        Util.Log("Cached session $session")
        sessions[session] = client
        downloadingSetManagers[session] = downloadingManager
    }

    /**
     * Each session is failed with no message, so no alert appears. Each live session still gets
     * its tmp directory cleared and its calls cancelled.
     */
    private fun cancelAllSessions() {
        synchronized(this@DownloadManager) {
            jsonTask?.cancel(true)
            jsonTask = null

            // failDownload removes each session from the map, so iterate over a copy
            sessions.keys.toList().forEach { session ->
                failDownload(session, false)
            }
        }
    }

    private fun hasActiveDownload(): Boolean {
        return downloadingSetManagers.isNotEmpty()
    }

    /**
     * 5 * 60 * 1000 = 300000 ms. A refresh is due when more than five minutes have passed since
     * lastRefreshTime.
     */
    fun isRefreshDue(): Boolean {
        return (System.currentTimeMillis() - lastRefreshTime) > 5 * 60 * 1000
    }

    companion object {
        /**
         * Created on the first getInstance call and kept for the life of the process.
         */
        private var instance : DownloadManager? = null

        @JvmStatic
        fun getInstance(): DownloadManager {
            if (instance == null) {
                instance = DownloadManager()
            }
            return instance!!
        }

        /**
         * Runs independently of any session or jsonTask. Errors and non-200 codes are only logged.
         * Contacts for the active set are shown and reloaded; others are saved.
         */
        fun downloadContactData(setMetaId: Int) {
            val endpoint = "api/v1/contact/?setMeta=$setMetaId"

            Util.Log("Downloading $endpoint")

            JSONTask().execute(JSONTask.ApiRequest(endpoint, null) { jsonData, statusCode, errorString ->
                if (errorString != null) {
                    Util.Log("Error in downloadContactData: $errorString")
                } else {
                    if (statusCode != 200) {
                        Util.Log("downloadContactData received http code $statusCode")
                    } else {
                        val dataManager = DataManager.getInstance()
                        val setMetaManager = dataManager.getSetMetaManager(setMetaId)
                        try {
                            setMetaManager.loadContacts(jsonData)

                            val activeManager: SetManager? = DataManager.activeSetManager
                            if (activeManager?.getSetMetaManager() == setMetaManager) {
                                DataManager.contactsController().showContacts(setMetaManager)
                                DataManager.contactsController().reloadContacts()
                            } else {
                                setMetaManager.saveContacts()
                            }
                        } catch (e: Exception) {
                            Util.LogError("Error processing contacts: ${e.message}.")
                        }
                    }
                }
            })
        }
    }
}
