/*
 * Offers the call-control and directory operations on top of one ApiClient, returning parsed model
 * lists or a Boolean success flag. Action methods call ensureAuthenticated first and give up with
 * false when it fails. The list getters call get directly, so they send whichever token the client
 * holds. A reply counts as success whenever it is not the "ERROR" sentinel, and parse failures are
 * logged and give an empty or partial list instead of being thrown. One shared instance is kept
 * and handed out by create.
 */
package app.api

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import app.model.CallInfo
import app.model.Contact
import app.model.ContactInfo
import app.model.Queue
import org.json.JSONArray
import org.json.JSONObject

class ApiHelper private constructor(
    context: Context,
    baseUrl: String,
    preferences: SharedPreferences
) {

    /**
     * Holds the token state, so every operation on the shared ApiHelper uses the same client and
     * tokens.
     */
    private val api: ApiClient = ApiClient(context, baseUrl, preferences)

    /**
     * The reply is discarded, and nothing is sent when authentication fails.
     */
    private fun sendOverride(profileId: String, override: String) {
        if (api.ensureAuthenticated()) {
            api.post(ApiClient.Endpoints.profilePath(profileId, override), null)
        }
    }

    /**
     * Posts to /user/profile/0/override.
     */
    fun resetOverride() {
        sendOverride("0", "override")
    }

    /**
     * Sends {"digit":"<digit>"}, and the outcome is not reported back.
     */
    fun sendDtmf(channelId: String, digit: String) {
        val params = mutableListOf(NameValuePair("digit", digit))
        if (api.ensureAuthenticated()) {
            api.post(ApiClient.Endpoints.dtmfPath(channelId), params)
        }
    }

    /**
     * Expects an object whose "calls" member maps call IDs to call objects, and each key is passed
     * with its object to CallInfo. Order follows JSONObject key iteration, and calls added before
     * a parse error are still returned.
     */
    fun getCalls(): MutableList<CallInfo> {

        val calls = mutableListOf<CallInfo>()

        try {
            val result = api.get("/user/calls", null)
            if (result != "ERROR") {
                val json = JSONObject(result)
                val callsResult = json.getJSONObject("calls")
                val keys = callsResult.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val callInfoResult = callsResult.getJSONObject(key)
                    val callInfo = CallInfo(key, callInfoResult)
                    calls.add(callInfo)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(ApiHelper::class.java.simpleName, e.toString())
        }

        return calls
    }

    fun getContacts(): List<Contact> {
        val contacts = mutableListOf<Contact>()

        // The limit query parameter is part of the path string and is appended to the base URL as
        // is.
        val result = api.get("/user/contacts?limit=9999", null)
        if (result != "ERROR") {

            try {
                val json = JSONObject(result)
                val jsonContacts = json.getJSONArray("contacts")
                for (i in 0 until jsonContacts.length()) {
                    val contact = jsonContacts.getJSONObject(i)
                    contacts.add(Contact(contact))
                }

            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(ApiHelper::class.java.simpleName, e.toString())
            }

        }

        // Sorted by name with ContactComparator; entries parsed before a failure are still
        // returned sorted.
        return contacts.sortedWith(ContactComparator())
    }

    /**
     * Unlike getCalls and getContacts, this reply is parsed as a top-level JSON array.
     */
    fun getQueues(): MutableList<Queue> {
        val queues = mutableListOf<Queue>()

        val result = api.get("/user/queues", null)
        if (result != "ERROR") {
            try {
                val json = JSONArray(result)

                for (i in 0 until json.length()) {
                    val jsonQueue = json.getJSONObject(i)
                    queues.add(Queue(jsonQueue))
                }

            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(ApiHelper::class.java.simpleName, "getQueues ERROR ${e.message}")
            }
        }

        return queues
    }

    fun getUsers(): List<ContactInfo> {
        val users = mutableListOf<ContactInfo>()
        try {

            val result = api.get("/company/users", null)
            if (result != "ERROR") {
                val json = JSONArray(result)

                for (i in 0 until json.length()) {
                    val jsonUser = json.getJSONObject(i)

                    // isNull is true both for a missing id and for an explicit null, so either way
                    // the entry is skipped.
                    if (!jsonUser.isNull("id"))
                        users.add(ContactInfo(jsonUser))

                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(ApiHelper::class.java.simpleName, e.toString())
        }

        // Sorted by first name, with ties broken by last name.
        return users.sortedWith(ChainedUserComparator(UserComparator()))
    }

    /**
     * Posts with no parameters, so the body is {}; true means the client returned something other
     * than "ERROR".
     */
    fun waitOnUser(channelId: String, userId: String): Boolean {

        if (api.ensureAuthenticated()) {
            try {
                val result = api.post(ApiClient.Endpoints.waitOnUserPath(channelId, userId), null)
                Log.e(
                    ApiHelper::class.java.simpleName,
                    "putCallWaitOnUser response $result"
                )
                return result != "ERROR"
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(
                    ApiHelper::class.java.simpleName,
                    "putCallWaitOnUser ERROR ${e.message}"
                )
            }
        }

        return false
    }

    fun overrideProfile(profileId: String) {
        sendOverride(profileId, "override")
    }

    /**
     * Returns true only when the post returned something other than "ERROR"; the reply body is not
     * read.
     */
    fun startRecording(channelId: String): Boolean {
        if (api.ensureAuthenticated()) {
            try {
                val result = api.post(ApiClient.Endpoints.recordPath(channelId), null)
                return result != "ERROR"
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(
                    ApiHelper::class.java.simpleName,
                    "startRecording ERROR ${e.message}"
                )
            }
        }

        return false
    }

    /**
     * Takes a recording ID, not a channel ID, and posts to /recording/live/<id>/stop.
     */
    fun stopRecording(recordingId: String): Boolean {
        if (api.ensureAuthenticated()) {
            try {
                val response = api.post(ApiClient.Endpoints.stopRecordingPath(recordingId), null)
                return response != "ERROR"
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(
                    ApiHelper::class.java.simpleName,
                    "stopRecording ERROR ${e.message}"
                )
            }
        }

        return false
    }

    /**
     * When status is true, the channel is put on hold with POST; when false, DELETE on the same
     * hold path takes it off.
     */
    fun holdCall(status: Boolean, channelId: String): Boolean {
        if (api.ensureAuthenticated()) {
            try {
                if (api.ensureAuthenticated()) {
                    val response =
                        if (status) api.post(ApiClient.Endpoints.holdPath(channelId), null) else api.delete(
                            ApiClient.Endpoints.holdPath(channelId),
                            null
                        )
                    return response != "ERROR"
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(ApiHelper::class.java.simpleName, e.toString())
            }
        }

        return false
    }

    /**
     * Sends {"exten":"<number>"}; attended selects the atxfer path, and otherwise the plain
     * transfer path is used.
     */
    fun transferCall(attended: Boolean, channelId: String, number: String): Boolean {
        if (api.ensureAuthenticated()) {
            try {
                val params = mutableListOf(NameValuePair("exten", number))
                val response =
                    if (attended) api.post(
                        ApiClient.Endpoints.attendedTransferPath(channelId),
                        params
                    ) else api.post(ApiClient.Endpoints.transferPath(channelId), params)
                Log.e(
                    ApiHelper::class.java.simpleName,
                    "transferCall response $response"
                )
                return response != "ERROR"
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(
                    ApiHelper::class.java.simpleName,
                    "transferCall ERROR ${e.message}"
                )
            }
        }

        return false
    }

    /**
     * Cancels by sending DELETE to the same atxfer path whose POST started the attended transfer.
     */
    fun cancelAttendedTransfer(channelId: String): Boolean {
        if (api.ensureAuthenticated()) {
            try {
                val result = api.delete(ApiClient.Endpoints.attendedTransferPath(channelId), null)
                Log.e(
                    ApiHelper::class.java.simpleName,
                    "transferCallAttendedCancel response $result"
                )
                return result != "ERROR"
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(
                    ApiHelper::class.java.simpleName,
                    "transferCallAttendedCancel ERROR ${e.message}"
                )
            }
        }

        return false
    }

    /**
     * Completes an attended transfer by posting to atxfer/transfer.
     */
    fun confirmAttendedTransfer(channelId: String): Boolean {
        if (api.ensureAuthenticated()) {
            try {
                val result = api.post(ApiClient.Endpoints.attendedConfirmPath(channelId), null)
                Log.e(
                    ApiHelper::class.java.simpleName,
                    "transferCallAttendedConfirm response $result"
                )
                return result != "ERROR"
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(
                    ApiHelper::class.java.simpleName,
                    "transferCallAttendedConfirm ERROR ${e.message}"
                )
            }
        }

        return false
    }

    /**
     * Can trigger a blocking refresh request when the token has less than 15 minutes left.
     */
    fun isSessionValid(): Boolean { return api.ensureAuthenticated() }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: ApiHelper? = null

        /**
         * The first call's arguments build the instance; later calls return it unchanged and
         * ignore their arguments, so a different baseUrl passed later has no effect.
         */
        fun create(
            context: Context,
            baseUrl: String,
            preferences: SharedPreferences
        ): ApiHelper {
            if (instance == null) {
                instance = ApiHelper(context, baseUrl, preferences)
            }
            return instance as ApiHelper
        }
    }

}
