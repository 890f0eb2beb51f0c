package app.sip

import org.pjsip.pjsua2.CallInfo

/**
 * Who is on a call. From a remote URI such as `"Alice" <sip:100@host>`: name "Alice", number
 * "100" (a URI without a display name gives name ""). For an outgoing call it is built from null
 * and SipAccount sets number and displayName; name is then the displayName.
 */
class CallDisplayInfo(info: CallInfo?) {

    var number: String? = null
    var displayName: String? = null
    var name: String? = null
        get() = field ?: displayName

    init {
        val uri = info?.remoteUri
        if (uri != null) {
            name = uri.substringBefore("<", "").trim().trim('"')
            number = Regex("sips?:([^@;>]+)").find(uri)?.groupValues?.get(1)
            displayName = if (name.isNullOrEmpty()) number else name
        }
    }

    companion object {
        fun defaultText(): String {
            return "Unknown"
        }
    }
}
