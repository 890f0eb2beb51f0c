/*
 * Wraps OkHttp for a JSON API: get, post and delete build a request, execute runs it
 * synchronously, and parseResponse turns the reply into body text or the sentinel "ERROR". The
 * auth token, refresh token and expiry are loaded from SharedPreferences at construction and kept
 * in fields. ensureAuthenticated checks the expiry and, when needed, calls refreshSession, which
 * updates the token and expiry both in memory and in preferences. execute sends whatever token is
 * held, so a caller that wants a current token calls ensureAuthenticated first.
 */
package app.api

import android.content.Context
import android.content.SharedPreferences
import java.net.URL
import java.util.Calendar
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

class ApiClient constructor(
    context: Context,
    private val baseUrl: String,
    private val preferences: SharedPreferences
) {

    /**
     * Requests to this path and to userCredentialsPath are sent without an Authorization header;
     * see execute.
     */
    private val refreshPath = "/oauth2/refresh-token"
    private val userCredentialsPath = "/oauth2/user-credentials"

    private val httpClient: OkHttpClient = OkHttpClient()

    private val userAgent: String

    /**
     * An absent key gives an empty token, which isTokenFresh treats as not fresh.
     */
    private var authToken: String = preferences.getString("flutter.auth_token_key", "") ?: ""
    private var refreshToken: String = preferences.getString("flutter.refresh_token_key", "") ?: ""

    /**
     * A missing expiry reads as 0 milliseconds, the epoch, so the token counts as expired until a
     * refresh succeeds.
     */
    private var tokenExpiry: Calendar = Calendar.getInstance().also {
        it.timeInMillis = preferences.getLong("flutter.oauth_token_expires_at", 0L)
    }

    init {
        userAgent = String.format("Example-App-v%d-Flutter", -1)
    }

    /**
     * Body text is returned only for a 2xx status whose Content-Type is not one of the listed
     * audio or image types. Every other case yields "ERROR", the same string execute uses for
     * failures, so callers cannot tell the two apart. The match is on the whole header value, so
     * "image/png; charset=x" falls to the else branch.
     */
    private fun parseResponse(request: ApiRequest, response: ApiResponse): String {
        if (response.code in 200..299) {

            when (response.contentType) {
                "audio/x-wav",
                "audio/mpeg",
                "audio/mp3",
                "image/jpg",
                "image/svg+xml",
                "image/png",
                "image/vd+xml",
                "image/xml" -> return "ERROR"
                else -> return response.body.string()
            }
        }

        return "ERROR"
    }

    /**
     * A token counts as fresh only with at least 15 minutes left. With expiry at 10:20, a check at
     * 10:00 compares 10:15 < 10:20 and passes, while a check at 10:06 compares 10:21 and fails.
     */
    private fun isTokenFresh(): Boolean {

        if (authToken.isBlank()) {
            return false
        }

        val now = Calendar.getInstance()
        now.add(Calendar.MINUTE, 15)

        return now < tokenExpiry
    }

    /**
     * Turns the request's params into a JSON object body, picks headers by path and method, and
     * runs the call synchronously on the calling thread. It returns the body text or "ERROR", and
     * any exception from the call or the parsing is caught and also yields "ERROR".
     */
    private fun execute(request: ApiRequest): String {
        val url = URL("https://$baseUrl${request.path}")

        var json = ""

        // Params that are not a list, including null, give the body "{}". A null value is written
        // as a bare JSON null, a string starting with "[" is inserted as raw JSON, and anything
        // else is quoted by JSONObject.quote. For example, [digit="5", ids="[1,2]", x=null]
        // becomes {"digit":"5","ids":[1,2],"x":null}.
        if (request.params is MutableList<*>) {
            // Only name/value pairs count towards the separator position
            var index = 0
            request.params.forEach { pair ->
                if (pair is NameValuePair) {
                    if (pair.value == null) {
                        json += if (index == 0) "\"${pair.name}\":${pair.value}"
                        else ",\"${pair.name}\":${pair.value}"
                        index++
                        return@forEach
                    }
                    json += if (pair.value.startsWith("[")) {
                        if (index == 0) "\"${pair.name}\":${pair.value}"
                        else ",\"${pair.name}\":${pair.value}"
                    } else {
                        if (index == 0) "\"${pair.name}\":${JSONObject.quote(pair.value)}"
                        else ",\"${pair.name}\":${JSONObject.quote(pair.value)}"
                    }
                    index++
                }
            }
        }

        json = "{$json}"

        val requestBody = json.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

        // The two token paths carry no bearer header. GET is built without a body because OkHttp's
        // builder rejects a body on GET, and every other method sends the JSON body.
        val httpRequest = if (request.path == userCredentialsPath || request.path == refreshPath) Request.Builder()
            .url(url)
            .header("User-Agent", userAgent)
            .header("Accept-Language","sv-SE")
            .method(request.method, requestBody)
            .build()
        else if (request.method == "GET") Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $authToken")
            .header("User-Agent", userAgent)
            .header("Accept-Language","sv-SE")
            .build()
        else Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $authToken")
            .header("User-Agent", userAgent)
            .header("Accept-Language","sv-SE")
            .method(request.method, requestBody)
            .build()

        var result = "ERROR"

        try {

            val response = httpClient.newCall(httpRequest).execute()

            val body = response.body
            // A response without a body leaves result as "ERROR".
            if (body != null) {
                result = parseResponse(request,
                    ApiResponse(response.code, body, response.header("Content-Type") ?: ""))
            }

        } catch (e: Exception) { }

        return result
    }

    fun delete(query: String, params: Any?): String { return execute(ApiRequest("DELETE", query, params)) }

    fun get(query: String, params: Any?): String { return execute(ApiRequest("GET", query, params)) }

    fun post(query: String, params: Any?): String { return execute(ApiRequest("POST", query, params)) }

    /**
     * Posts the stored refresh token and, on a non-blank access_token, sets the new expiry to now
     * plus expires_in seconds. The stored refresh token itself is never replaced here, and the
     * preference write uses apply, which commits in the background.
     */
    fun refreshSession() : Boolean {
        val params = mutableListOf(NameValuePair("grant_type", "refresh_token"))
        params.add(NameValuePair("client_id", "YOUR_CLIENT_ID"))
        params.add(NameValuePair("refresh_token", refreshToken))

        val result = post(refreshPath, params)
        // A body that is not JSON, or lacks access_token or expires_in, counts as a failed refresh.
        if (result != "ERROR") {
            try {
                val json = JSONObject(result)
                val accessToken = json.getString("access_token")
                if (!accessToken.isBlank()) {
                    authToken = accessToken
                    val calendar = Calendar.getInstance()
                    calendar.add(Calendar.SECOND, json.getInt("expires_in"))

                    preferences.edit()
                        .putString("flutter.auth_token_key", accessToken)
                        .putLong("flutter.oauth_token_expires_at", calendar.timeInMillis)
                        .apply()

                    tokenExpiry = calendar

                    return true
                }
            } catch (e: JSONException) { }
        }

        return false
    }

    /**
     * Returns true at once while the token is fresh, with no network call; otherwise it returns
     * whether a refresh succeeded.
     */
    fun ensureAuthenticated(): Boolean =
        if (isTokenFresh()) true else refreshSession()

    /**
     * Builds request paths from IDs, and callers pick the HTTP method. attendedCancelPath gives
     * the same path as attendedTransferPath, so those two operations differ only by method.
     */
    companion object Endpoints {

        fun attendedTransferPath(channelId: String): String {
            return "/channel/$channelId/atxfer"
        }

        fun attendedConfirmPath(channelId: String): String {
            return "/channel/$channelId/atxfer/transfer"
        }

        fun waitOnUserPath(channelId: String, userId: String): String {
            return "/channel/$channelId/waiton/$userId"
        }

        fun dtmfPath(channelId: String): String {
            return "/channel/$channelId/dtmf"
        }

        fun holdPath(channelId: String): String {
            return "/channel/$channelId/hold"
        }

        fun profilePath(profileId: String, type: String): String {
            return "/user/profile/$profileId/$type"
        }

        fun recordPath(channelId: String): String {
            return "/channel/$channelId/record"
        }

        fun stopRecordingPath(recordingId: String): String {
            return "/recording/live/$recordingId/stop"
        }

        fun attendedCancelPath(channelId: String): String {
            return "/channel/$channelId/atxfer"
        }

        fun transferPath(channelId: String): String {
            return "/channel/$channelId/transfer"
        }

    }

}
