/*
 * Calls the sign-in API with HttpURLConnection on the IO dispatcher and keeps the session token in
 * a private SharedPreferences file. login posts the credentials as JSON, stores the returned token
 * and returns it. getStoredToken reads that value back, verifyToken checks a token against the
 * server without touching storage, and clearAuth removes it. Both network calls turn every
 * failure, including I/O errors and unreadable bodies, into a failed Result instead of throwing.
 */
package com.belrofen.app.auth

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Signs in against the carrier's API and keeps the token in private preferences.
 * The API's base URL is the system property belrofen.api.url, by default the carrier's.
 */
class AuthRepository(context: Context) {
    private val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * The getter runs on every request, so setting the system property after this object is built
     * still redirects the next call.
     */
    private val apiUrl: String
        get() = System.getProperty(API_URL_PROPERTY) ?: DEFAULT_API_URL

    fun getStoredToken(): String? = prefs.getString(KEY_TOKEN, null)

    fun clearAuth() {
        prefs.edit().remove(KEY_TOKEN).apply()
    }

    /**
     * 200 with a token stores it; any other answer fails with the server's message, or the
     * HTTP status when there is none.
     */
    suspend fun login(email: String, password: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            // openConnection only prepares the request. The server is reached when the body is
            // written or the response code is read, and those errors land in runCatching.
            val connection = URL("$apiUrl/auth/login").openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                val body = JSONObject().put("email", email).put("password", password)
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
                val code = connection.responseCode
                // errorStream can be null for a non-OK answer. The inner runCatching turns that,
                // or any unparsable body, into an empty JSONObject.
                val stream = if (code == HttpURLConnection.HTTP_OK) connection.inputStream else connection.errorStream
                val json = runCatching { JSONObject(stream.bufferedReader().use { it.readText() }) }.getOrDefault(JSONObject())
                if (code != HttpURLConnection.HTTP_OK) {
                    // With an empty object optString returns an empty string. For example, a 500
                    // with no JSON body fails with the message "HTTP 500".
                    throw IllegalStateException(json.optString("message").ifBlank { "HTTP $code" })
                }
                // getString throws when a 200 body has no token, so login fails and nothing is
                // stored.
                val token = json.getString("token")
                // apply writes to disk in the background, but getStoredToken sees the new value at
                // once.
                prefs.edit().putString(KEY_TOKEN, token).apply()
                token
            } finally {
                connection.disconnect()
            }
        }
    }

    suspend fun verifyToken(token: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val connection = URL("$apiUrl/auth/verify").openConnection() as HttpURLConnection
            try {
                // The request uses the default GET method and carries only the bearer header. Any
                // status other than 200 counts as rejected, and this method never clears the
                // stored token itself.
                connection.setRequestProperty("Authorization", "Bearer $token")
                val code = connection.responseCode
                if (code != HttpURLConnection.HTTP_OK) throw IllegalStateException("HTTP $code")
            } finally {
                connection.disconnect()
            }
        }
    }

    companion object {
        /**
         * Public so tests can point the repository at a local server before it makes a request.
         */
        const val API_URL_PROPERTY = "belrofen.api.url"
        private const val DEFAULT_API_URL = "https://my.carrier.example/api"
        private const val PREF_NAME = "auth_prefs"
        private const val KEY_TOKEN = "auth_token"
    }
}
