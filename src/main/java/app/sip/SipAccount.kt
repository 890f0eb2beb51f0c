/*
 * Represents one SIP account in the pjsua2 library and tracks its calls. Outgoing calls come from
 * makeCall and incoming ones from the onIncomingCall callback; both add to the calls list, and a
 * call added while none is active becomes the active one. removeCall promotes the first remaining
 * call when the active one goes, and tells the service to end the call once the list is empty.
 * Registration state and incoming calls are passed on to the owning SipService.
 */
package app.sip

import android.util.Log
import app.service.removeWhitespace
import org.pjsip.pjsip.SipService
import org.pjsip.pjsua2.Account
import org.pjsip.pjsua2.CallOpParam
import org.pjsip.pjsua2.OnIncomingCallParam
import org.pjsip.pjsua2.OnRegStateParam
import org.pjsip.pjsua2.pjsip_status_code
import java.util.Locale

class SipAccount(private val sipService: SipService, private val accountData: SipAccountData) :
    Account() {

    private val logTag = SipActions.logPrefix() + SipAccount::class.java.simpleName
    private val calls = ArrayList<SipCall>()
    private var activeCall: SipCall? = null

    /**
     * Wraps a call id the library has already created; the call gets the active flag only if no
     * call is active.
     */
    private fun createCall(id: Int): SipCall {
        val call = SipCall(this, id)
        this.calls.add(call)
        if (activeCall == null) {
            call.active = true
            activeCall = call
        }
        return call
    }

    fun makeCall(number: String, displayName: String): SipCall? {
        // Returns null before anything is sent when four calls, of either direction, already exist
        // or the number is empty.
        if (calls.size >= 4) {
            return null
        }
        if (number.isEmpty()) {
            return null
        }
        val call = SipCall(this)
        val opt = CallOpParam()
        val hostname = accountData.getHostname()
        val transport = accountData.getTransport().lowercase(Locale.ENGLISH)
        // With number 100 and transport TCP the URI is sip:100@<hostname>;transport=tcp, because
        // the transport is lowercased here.
        val uri = "sip:$number@$hostname;transport=$transport"

        // The call joins the list only after makeCall succeeds; any exception leaves it out and
        // falls through to the null return.
        try {
            call.makeCall(uri, opt)
            calls.add(call)
            if (activeCall == null) {
                call.active = true
                activeCall = call
            }
            val info = CallDisplayInfo(null)
            info.number = number
            info.displayName = displayName
            call.displayInfo = info
            return call
        } catch (e: Exception) {
        }
        return null
    }

    fun register() {
        // add self to pjsip library
        this.create(accountData.toAccountConfig())
    }

    fun findCall(id: Int): SipCall? {
        return calls.firstOrNull { it.id == id }
    }

    /**
     * Returns a new list in SipCall's natural order; the internal list keeps its insertion order.
     */
    fun getCalls(): List<SipCall> {
        return calls.sorted()
    }

    fun getAccountData(): SipAccountData {
        return accountData
    }

    fun getSipService(): SipService {
        return sipService
    }

    fun hasCalls(): Boolean {
        return calls.isNotEmpty()
    }

    fun getCallCount(): Int {
        return calls.size
    }

    fun removeCall(callId: Int) {
        val call = calls.firstOrNull { it.id == callId }
        if (call != null) {
            calls.remove(call)
            // if we removed the currently active one, make the first one active
            if (activeCall != null && activeCall!!.id == call.id) {
                activeCall = null
                if (calls.isNotEmpty()) {
                    calls.first().active = true
                    activeCall = calls.first()
                }
            }
        }
        // Runs even when callId matched no call, as long as the list is empty.
        if (calls.isEmpty()) {
            sipService.endCall()
        }
    }

    override fun onIncomingCall(prm: OnIncomingCallParam?) {
        super.onIncomingCall(prm)
        if (prm == null) {
            return
        }

        var channelID: String = ""
        var guid: String = ""

        // read the custom headers of the incoming call
        val buf = prm.rdata.wholeMsg
        // Both headers must appear in the raw message; otherwise both values stay empty strings.
        if (buf.contains("X-ChannelID") && buf.contains("X-GUID")) {
            channelID = headerValue(buf, "X-ChannelID")
            channelID = channelID.removeWhitespace()
            guid = headerValue(buf, "X-GUID")
            guid = guid.replace(" ", "").removeWhitespace()
        }

        val call = createCall(prm.callId)
        call.channelId = channelID
        call.guid = guid

        // createCall has already added the new call, so a size above 4 means four calls were in
        // progress. The new one gets Busy Here, and no listener is told.
        if (calls.size > 4) {
            try {
                call.sendBusyHere()
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(logTag, "Error while sending busy here ${e.localizedMessage}")
            }
            return
        } else {
            try {
                val op = CallOpParam()
                op.statusCode = pjsip_status_code.PJSIP_SC_RINGING
                call.answer(op)
                // play the ringtone
                sipService.startRinging()
                // create call info object
                val displayInfo = CallDisplayInfo(call.info)
                call.displayInfo = displayInfo
                // notify the listener of the incoming call
                val listener = sipService.getListener()
                listener?.onIncomingCall(call)
                // notify the call coming in
                sipService.onIncomingCall(call)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(logTag, "Error incoming call: ${e.localizedMessage}")
            }
        }
    }

    /**
     * Takes the last occurrence of name and returns the text after the first colon, up to the end
     * of that line, untrimmed. For X-GUID: ab cd followed by a newline it returns " ab cd", plus
     * any carriage return before the newline. If there is no colon on that line it returns an
     * empty string.
     */
    private fun headerValue(buf: String, name: String): String {
        val start = buf.lastIndexOf(name)
        if (start < 0) {
            return ""
        }
        val header = buf.substring(start)
        val newline = header.indexOf("\n")
        val lineEnd = if (newline < 0) header.length else newline
        val colon = header.indexOf(":")
        if (colon < 0 || colon >= lineEnd) {
            return ""
        }
        return header.substring(colon + 1, lineEnd)
    }

    override fun onRegState(prm: OnRegStateParam?) {
        prm?.let {
            try {
                sipService.onRegState(id, prm)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(logTag, "onRegState: ${e.localizedMessage}")
            }
        }
    }
}
