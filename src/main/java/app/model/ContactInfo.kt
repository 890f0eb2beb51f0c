package app.model

import org.json.JSONObject

/**
 * A company user from the PBX. status is the state of the user's current call, if any.
 */
class ContactInfo(json: JSONObject) {
    val id: String = json.optString("id")
    val firstName: String = json.optString("firstName")
    val lastName: String = json.optString("lastName")
    val number: String = json.optString("number")
    val status: String = json.optString("status")
    val avatar: String = json.optString("avatar")
    var isWaiting: Boolean = false

    companion object {
        const val earlyStatus = "early"
        const val ringingStatus = "ringing"
        const val connectingStatus = "connecting"
        const val activeStatus = "active"
        const val confirmedStatus = "confirmed"
        const val heldStatus = "held"
    }
}
