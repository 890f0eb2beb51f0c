/*
 * Subclasses pjsua2's Call so that each call keeps its invite state, display details and UI flags,
 * and passes stack callbacks back to its SipAccount. onCallState stores the state. On a disconnect
 * it removes the call from the account and reports it; otherwise it reports the state change.
 * onCallMediaState and the isMuted setter both reach the sound device through the service's audio
 * device manager, using the call's audio stream at index -1.
 */
package app.sip

import android.util.Log
import org.pjsip.pjsua2.Call
import org.pjsip.pjsua2.CallOpParam
import org.pjsip.pjsua2.OnCallMediaStateParam
import org.pjsip.pjsua2.OnCallStateParam
import org.pjsip.pjsua2.pjsip_inv_state
import org.pjsip.pjsua2.pjsip_status_code

/**
 * A call of a SipAccount: outgoing calls have no id until made, incoming ones carry pjsua's id.
 * Sorted by id.
 */
class SipCall : Call, Comparable<SipCall> {

    private val logTag = SipActions.logPrefix() + SipCall::class.java.simpleName
    private val account: SipAccount

    /** Follows each onCallState. */
    var state: pjsip_inv_state = pjsip_inv_state.PJSIP_INV_STATE_NULL
    var displayInfo: CallDisplayInfo? = null
    var isOnHold = false
    var isTransferred = false
    var isSelected = false
    var active = false
    var channelId = ""
    var guid = ""

    /** Muting stops the microphone transmitting to the call's audio; unmuting starts it again. */
    var isMuted = false
        set(value) {
            field = value
            try {
                // If the manager is null, nothing is switched. A media call that throws is only
                // logged, and the flag keeps the new value.
                val microphone = account.getSipService().getAudDevManager()?.captureDevMedia
                if (value) microphone?.stopTransmit(getAudioMedia(-1)) else microphone?.startTransmit(getAudioMedia(-1))
            } catch (e: Exception) {
                Log.e(logTag, "setMuted: ${e.localizedMessage}")
            }
        }

    constructor(account: SipAccount) : super(account) {
        this.account = account
    }

    constructor(account: SipAccount, callId: Int) : super(account, callId) {
        this.account = account
    }

    /**
     * Rejects an incoming call with SIP 486 Busy Here.
     */
    fun sendBusyHere() {
        val op = CallOpParam()
        op.statusCode = pjsip_status_code.PJSIP_SC_BUSY_HERE
        answer(op)
    }

    override fun onCallState(prm: OnCallStateParam?) {
        try {
            // info is read from the stack on each callback. The cached state is what CallActivity
            // filters on when it looks for ringing calls.
            state = info.state
            Log.i(logTag, "onCallState: $id $state")
            if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                // The call is removed from its account first, and then the disconnect is reported
                // with the same id.
                account.removeCall(id)
                account.getSipService().getListener()?.onCallDisconnected(id)
            } else {
                account.getSipService().getListener()?.onCallState(id)
            }
        } catch (e: Exception) {
            Log.e(logTag, "onCallState: ${e.localizedMessage}")
        }
    }

    /** Connects the call's active audio to the sound device: speaker and, unless muted, microphone. */
    override fun onCallMediaState(prm: OnCallMediaStateParam?) {
        try {
            val devices = account.getSipService().getAudDevManager() ?: return
            val media = getAudioMedia(-1)
            media.startTransmit(devices.playbackDevMedia)
            // The microphone is connected only while the call is unmuted, so a muted call stays
            // silent whenever its media state changes again.
            if (!isMuted) devices.captureDevMedia.startTransmit(media)
        } catch (e: Exception) {
            Log.e(logTag, "onCallMediaState: ${e.localizedMessage}")
        }
    }

    /**
     * Calls sort by their pjsua id, so ids 3, 0, 1 sort to 0, 1, 3.
     */
    override fun compareTo(other: SipCall): Int {
        return id.compareTo(other.id)
    }
}
