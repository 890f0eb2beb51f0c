/*
 * Reads a contact's name from JSON; a missing key gives "".
 */
package app.model

import org.json.JSONObject

class Contact(json: JSONObject) {
    val name: String = json.optString("name")
}
