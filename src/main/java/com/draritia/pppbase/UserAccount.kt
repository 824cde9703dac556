/*
 * Holds the signed-in user's server info and the auth token stored in the "account" preferences,
 * and wraps the account's server calls. Each call runs a JSONTask, which sends the stored token as
 * the Authorization header. The task's (body, status, error) answer is turned into a result where
 * success means no error and HTTP 200. getMyInfoFromServer fills info, which hasAccess and Util's
 * rights checks read.
 */
package com.draritia.pppbase

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * The signed-in user: the token kept in the app's preferences and the info the server gives for
 * it. Each server call is a JSONTask that sends the token.
 */
class UserAccount {

    /**
     * Null until getMyInfoFromServer succeeds, and null again after clearState.
     */
    var info: Map<String, Any?>? = null
        private set

    fun clearState() {
        info = null
        // Clearing the whole "account" file removes the auth token, so isSignedIn turns false. It
        // also removes the session token that TokenFetcher keeps in the same file.
        preferences().edit().clear().commit()
    }

    companion object {
        const val PREFERENCES = "account"
        private const val AUTH_TOKEN = "auth_token"

        private val shared = UserAccount()
        /**
         * Reads and writes JSON objects as String-keyed maps; numbers inside come back as Double.
         */
        private val mapAdapter = Moshi.Builder().build().adapter<Map<String, Any?>>(
            Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))

        private fun preferences() = DataManager.context!!.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        @JvmStatic
        fun sharedAccount(): UserAccount = shared

        @JvmStatic
        fun authTokenFromKeychain(): String? = preferences().getString(AUTH_TOKEN, null)

        @JvmStatic
        fun saveAuthTokenToKeychain(token: String) {
            preferences().edit().putString(AUTH_TOKEN, token).commit()
        }

        @JvmStatic
        fun isSignedIn(): Boolean = authTokenFromKeychain() != null

        @JvmStatic
        fun getMyInfoFromServer(callback: AuthFlow.LoginCallback) {
            JSONTask().execute(JSONTask.ApiRequest("api/v1/user/", null) { jsonData, statusCode, errorString ->
                if (errorString == null && statusCode == 200) {
                    shared.info = mapAdapter.fromJson(jsonData)
                    callback.onResult(true, null)
                } else {
                    // A non-200 status with no error text gives a message naming the code, for
                    // example "getMyInfoFromServer received HTTP code 404".
                    callback.onResult(false, errorString ?: "getMyInfoFromServer received HTTP code $statusCode")
                }
            })
        }

        /**
         * access is read as a list of numbers, so for example [3.0, 7.0] grants setMetaId 7.
         * Missing info or a missing list means no access.
         */
        @JvmStatic
        fun hasAccess(setMetaId: Int): Boolean =
            (shared.info?.get("access") as? List<*>)?.any { (it as? Number)?.toInt() == setMetaId } == true

        /**
         * Tells the user that the set needs access they lack: cancel or retry.
         */
        @JvmStatic
        fun showAccessPrompt(setMetaId: Int, title: Int, message: Int, cancel: Pair<String, (DialogInterface, Int) -> Unit>, retry: (DialogInterface, Int) -> Unit) {
            // With no visible activity the prompt is skipped, and neither callback runs.
            val activity = DataManager.getInstance().visibleActivity ?: return
            Util.Log("Access prompt for setMeta $setMetaId")
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(cancel.first, cancel.second)
                .setPositiveButton(R.string.retry, retry)
                .show()
        }

        @JvmStatic
        fun postDownloadSetLog(set: SetManager, update: Boolean, callback: (Boolean, String?) -> Unit) {
            post("api/v1/log/download/", mapOf("set" to set.documentSet.getId(), "update" to update), callback)
        }

        @JvmStatic
        fun syncSet(set: SetManager, installed: Boolean, callback: (Boolean) -> Unit) {
            post("api/v1/user/sync/", setBody(set) + ("installed" to installed)) { ok, _ -> callback(ok) }
        }

        @JvmStatic
        fun registerSet(set: SetManager, callback: (Boolean) -> Unit) {
            post("api/v1/register/", setBody(set)) { ok, _ -> callback(ok) }
        }

        private fun setBody(set: SetManager): Map<String, Any?> =
            mapOf("set" to set.documentSet.getId(), "setMeta" to set.documentSet.getSetMetaId())

        private fun post(endpoint: String, body: Map<String, Any?>, callback: (Boolean, String?) -> Unit) {
            // For example, status 200 with no error gives (true, null) and status 403 gives
            // (false, "HTTP 403"). A network failure gives (false, its message), because JSONTask
            // reports status 0 with the error.
            JSONTask().execute(JSONTask.ApiRequest(endpoint, mapAdapter.toJson(body)) { _, statusCode, errorString ->
                callback(errorString == null && statusCode == 200, errorString ?: if (statusCode == 200) null else "HTTP $statusCode")
            })
        }
    }
}
