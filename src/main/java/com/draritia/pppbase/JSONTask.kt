package com.draritia.pppbase

import android.os.AsyncTask
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * One call to the server: GET, or POST when the request has a body, of the server base URL plus
 * the endpoint. The callback runs on the main thread with (body, HTTP status, error), where error
 * is the body of a 5xx answer, the failure's message, "Cancelled", or null.
 */
class JSONTask : AsyncTask<JSONTask.ApiRequest, Void, Triple<String, Int, String?>>() {

    /**
     * A null body makes a GET, otherwise the request is a POST.
     */
    class ApiRequest(val endpoint: String, val body: String?, val callback: (String, Int, String?) -> Unit)

    private var request: ApiRequest? = null

    /** Keeps the request, so that a task cancelled before it starts still calls back. */
    fun execute(request: ApiRequest) {
        this.request = request
        // An AsyncTask runs only once, so a second execute on the same task throws.
        super.execute(request)
    }

    override fun doInBackground(vararg params: ApiRequest): Triple<String, Int, String?> {
        val request = params[0]
        return try {
            val builder = Request.Builder().url(Util.GetEnvironment() + request.endpoint)
            // The Authorization header is sent only when a token is stored.
            UserAccount.authTokenFromKeychain()?.let { builder.header("Authorization", "Token $it") }
            request.body?.let { builder.post(RequestBody.create(MediaType.get("application/json"), it)) }
            client.newCall(builder.build()).execute().use { response ->
                val text = response.body()?.string() ?: ""
                // A 4xx answer gives a null error, so callers must also check the status. A 5xx
                // body becomes the error.
                Triple(text, response.code(), if (response.code() >= 500) text else null)
            }
        } catch (e: Exception) {
            // Network and request failures report status 0 and an empty body.
            Triple("", 0, e.message ?: e.toString())
        }
    }

    override fun onPostExecute(result: Triple<String, Int, String?>) {
        request?.callback?.invoke(result.first, result.second, result.third)
    }

    override fun onCancelled() {
        // A cancelled task skips onPostExecute. This keeps the callback called exactly once.
        request?.callback?.invoke("", 0, "Cancelled")
    }

    companion object {
        /**
         * One client serves all tasks, so connections are pooled and reused.
         */
        private val client = OkHttpClient()
    }
}
