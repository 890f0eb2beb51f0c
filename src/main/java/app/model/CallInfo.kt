package app.model

import org.json.JSONObject

/**
 * A call from the PBX's calls object; id is its key there.
 */
class CallInfo(val id: String, json: JSONObject)
