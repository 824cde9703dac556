/*
 * Static helpers used across the app: logging under one tag, alert and prompt dialogs, reads of
 * the "settings" preferences and string resources, storage and network checks, and rights taken
 * from the signed-in user's info. Most of them reach Android through DataManager.context, so they
 * need setup to have set it first. Dialogs are built on DataManager's visibleActivity, which
 * setCurrentActivity keeps, and are skipped when there is none.
 */
package com.draritia.pppbase

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * App-wide helpers: logging, alerts, settings, files and the signed-in user's rights.
 */
object Util {

    /**
     * Internal when there is room, None when there is not.
     */
    enum class StorageLocation { None, Internal }

    private const val TAG = "pppbase"

    /** Alerts are posted here, so they can come from any thread and CancelPending can drop them. */
    private val alerts = Handler(Looper.getMainLooper())

    /**
     * The !! throws while DataManager.context is still null.
     */
    private val context: Context
        get() = DataManager.context!!

    private val settings
        get() = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    @JvmStatic
    fun setCurrentActivity(activity: Activity?) {
        // Passing null makes later dialogs skip until another activity registers.
        DataManager.getInstance().visibleActivity = activity
    }

    @JvmStatic
    fun initialize() {
        Log("Starting ${GetAppFriendlyName()} ${packageInfo.versionName} against ${GetEnvironment()}")
    }

    @JvmStatic
    fun getApiLevel(): Int = Build.VERSION.SDK_INT

    /** Logs the name of the lifecycle method that calls it. */
    @JvmStatic
    fun logLifecycle() {
        // Element 0 of the stack trace is logLifecycle itself and element 1 is its caller, for
        // example onResume.
        Log("Lifecycle: " + Throwable().stackTrace[1].methodName)
    }

    @JvmStatic
    fun releaseResources() {
        CancelPending()
    }

    @JvmStatic
    fun Log(message: String?) {
        android.util.Log.d(TAG, message ?: "")
    }

    @JvmStatic
    fun LogError(message: String?) {
        android.util.Log.e(TAG, message ?: "")
    }

    @JvmStatic
    fun ShowAlert(title: Int, message: Int, setMetaId: Int?, reset: Boolean, clear: Boolean, cancel: Boolean, resetIgnored: Boolean) {
        // The message resource is turned into text first, so both overloads post the same dialog.
        ShowAlert(title, GetString(message), setMetaId, reset, clear, cancel, resetIgnored)
    }

    /**
     * Posts an alert with an OK button to the visible activity. The flags are those of
     * showResetSetDialog; a plain alert offers no set action.
     */
    @JvmStatic
    fun ShowAlert(title: Int, message: String?, setMetaId: Int?, reset: Boolean, clear: Boolean, cancel: Boolean, resetIgnored: Boolean) {
        Log("Alert: ${GetString(title)}: $message")
        // The activity is looked up when the post runs, not when it is posted. The alert therefore
        // goes to whichever activity is visible then, and is dropped if none is.
        alerts.post {
            val activity = DataManager.getInstance().visibleActivity ?: return@post
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }

    /** Drops the alerts posted but not yet shown. */
    @JvmStatic
    fun CancelPending() {
        // A null token removes every pending callback and message of this handler.
        alerts.removeCallbacksAndMessages(null)
    }

    @JvmStatic
    fun GetString(id: Int, vararg args: Any?): String = context.getString(id, *args)

    @JvmStatic
    fun GetFile(path: String, location: StorageLocation): File = File(context.filesDir, path)

    @JvmStatic
    fun openStreamOrNull(file: File): InputStream? {
        return try {
            // A file that cannot be opened gives null instead of an exception.
            FileInputStream(file)
        } catch (e: FileNotFoundException) {
            null
        }
    }

    /**
     * Shows the terms text. Accepting stores the accepted version and saves state before
     * onAccept runs.
     */
    @JvmStatic
    fun ShowTermsOfService(onAccept: ((DialogInterface, Int) -> Unit)?, onDecline: ((DialogInterface, Int) -> Unit)?) {
        val dataManager = DataManager.getInstance()
        val activity = dataManager.visibleActivity ?: return
        // The dialog cannot be dismissed with back or an outside tap, so the user must accept or
        // decline.
        AlertDialog.Builder(activity)
            .setTitle(R.string.terms_title)
            .setMessage(dataManager.termsOfService)
            .setCancelable(false)
            .setPositiveButton(R.string.accept) { dialog, which ->
                dataManager.acceptedTOSVersion = dataManager.termsOfServiceVersion
                dataManager.saveState()
                onAccept?.invoke(dialog, which)
            }
            .setNegativeButton(R.string.decline) { dialog, which -> onDecline?.invoke(dialog, which) }
            .show()
    }

    /** Offers to open url, for example an app's store page. */
    @JvmStatic
    fun showLinkDialog(title: Int, message: String, url: String) {
        val activity = DataManager.getInstance().visibleActivity ?: return
        // OK opens url with ACTION_VIEW from the activity the dialog was built on; cancel only
        // closes the dialog.
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * The confirm button deletes the set's local data; for a reset it downloads the set again.
     * The set list is refreshed either way.
     */
    @JvmStatic
    fun showResetSetDialog(title: Int, message: String, setMetaId: Int, reset: Boolean, clear: Boolean, cancel: Boolean, resetIgnored: Boolean) {
        val activity = DataManager.getInstance().visibleActivity ?: return
        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val setMetaManager = DataManager.getInstance().getSetMetaManager(setMetaId)
                // Local data is deleted before any download. With reset, refreshIndex downloads
                // again, and its callback refreshes the list on the UI thread when it reports. The
                // list is also refreshed right away to show the cleared state.
                setMetaManager.deleteLocalData()
                if (reset) {
                    DownloadManager.getInstance().refreshIndex(setMetaManager, true) { _, _ ->
                        activity.runOnUiThread { DataManager.mainActivity().refreshSetList() }
                    }
                }
                DataManager.mainActivity().refreshSetList()
            }
        // The cancel flag adds a Cancel button that closes the dialog without deleting anything.
        if (cancel) builder.setNegativeButton(android.R.string.cancel, null)
        builder.show()
    }

    /**
     * server_url in settings overrides the built-in server resource, and JSONTask puts this in
     * front of each endpoint.
     */
    @JvmStatic
    fun GetEnvironment(): String = settings.getString("server_url", null) ?: GetString(R.string.server_url)

    @JvmStatic
    fun DebugEnvironment(): String = GetString(R.string.debug_server_url)

    @JvmStatic
    fun HasSetMetaOverride(): Boolean = settings.contains("set_meta_override")

    @JvmStatic
    fun GetSetMetaOverride(): String? = settings.getString("set_meta_override", null)

    @JvmStatic
    fun GetTosHeader(): String? = settings.getString("tos_header", null)

    @JvmStatic
    fun GetTosFooter(): String? = settings.getString("tos_footer", null)

    @JvmStatic
    fun IsOnline(): Boolean {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or one that is not connected, counts as offline.
        return connectivity.activeNetworkInfo?.isConnected == true
    }

    @JvmStatic
    fun GetAppFriendlyName(): String = GetString(R.string.app_name)

    @JvmStatic
    fun GetTosLocation(): String = GetString(R.string.tos_location)

    /** Internal storage when it has room for size bytes, else None. */
    @JvmStatic
    fun GetStorageLocation(size: Int): StorageLocation {
        // availableBytes must exceed size. For example, with 500 bytes free, a size of 500 gives
        // None and 499 gives Internal. size is an Int, so it is at most Int.MAX_VALUE bytes.
        return if (StatFs(context.filesDir.path).availableBytes > size) StorageLocation.Internal else StorageLocation.None
    }

    /**
     * Each read asks the package manager again; nothing is cached.
     */
    val packageInfo: PackageInfo
        get() = context.packageManager.getPackageInfo(context.packageName, 0)

    @JvmStatic
    fun getBundleId(): String = context.packageName

    /** True when the signed-in user's info lacks the right named by the key resource. */
    @JvmStatic
    fun isUnauthorized(key: Int): Boolean = UserAccount.sharedAccount().info?.get(GetString(key)) != true

    /**
     * Needs the info entry named by fn_restricted_docs_key to be exactly true. A missing entry, no
     * info, or any other value gives false.
     */
    @JvmStatic
    fun hasRestrictedAccess(): Boolean = !isUnauthorized(R.string.fn_restricted_docs_key)

    /**
     * Passport is likewise true only when the info value is exactly true.
     */
    @JvmStatic
    fun isPassport(): Boolean = UserAccount.sharedAccount().info?.get("passport") == true

    /**
     * Comes from a boolean resource, not from the user's info.
     */
    @JvmStatic
    fun isAgencyApp(): Boolean = context.resources.getBoolean(R.bool.agency_app)
}
