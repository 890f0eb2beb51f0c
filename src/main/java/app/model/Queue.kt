/*
 * Reads a queue from JSON, where absent keys become "", 0 or false. isSelected always starts
 * false.
 */
package app.model

import org.json.JSONObject

class Queue(json: JSONObject) {
    val name: String = json.optString("name")
    val number: String = json.optString("number")
    val available: Int = json.optInt("available")
    val total: Int = json.optInt("total")
    val isDirect: Boolean = json.optBoolean("direct")
    var isSelected: Boolean = false
}
