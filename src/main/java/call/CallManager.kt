package call

import android.app.Activity
import android.media.AudioManager
import app.sip.CallListener
import org.pjsip.pjsip.SipService
import org.pjsip.pjsua2.pjsip_inv_state
import java.lang.ref.WeakReference

/**
 * Follows the service's calls: which is active, ringing or held, the call audio, and the number
 * of calls, which it tells its CallStateListener when that changes.
 */
class CallManager private constructor(private val service: SipService, private val listener: CallStateListener) {

    interface CallStateListener {
        fun onCallCountChanged(count: Int)
    }

    private val pendingStates = listOf(
        pjsip_inv_state.PJSIP_INV_STATE_CALLING, pjsip_inv_state.PJSIP_INV_STATE_INCOMING,
        pjsip_inv_state.PJSIP_INV_STATE_EARLY, pjsip_inv_state.PJSIP_INV_STATE_CONNECTING
    )
    private var callCount = 0
    private var activity: WeakReference<Activity>? = null

    private val callListener = object : CallListener() {
        override fun onCallDisconnected(state: Int) {
            countCalls()
        }

        override fun onRegistrationStatus(state: Int) {
        }

        override fun onSpeakerChanged(status: Boolean) {
        }

        override fun onCallCreate(state: Int) {
            countCalls()
        }

        override fun onCallInit(state: Int) {
            countCalls()
        }
    }

    fun activeCallId(): Int {
        return service.getCalls()?.firstOrNull { it.active }?.id ?: -1
    }

    /** A call ringing in or out, by the stack's own state of it. */
    fun hasPendingCall(): Boolean {
        return service.getCalls()?.any { it.isActive && it.info.state in pendingStates } == true
    }

    fun hasHeldCall(): Boolean {
        return service.getCalls()?.any { it.isOnHold } == true
    }

    /** Takes or gives up the audio focus; the call screen's volume keys follow the call stream. */
    fun setAudioActive(active: Boolean) {
        val audio = service.getCallAudio()
        if (active) audio?.requestFocus() else audio?.abandonFocus()
        activity?.get()?.volumeControlStream = if (active) AudioManager.STREAM_VOICE_CALL else AudioManager.USE_DEFAULT_STREAM_TYPE
    }

    fun setActivity(activity: Activity) {
        this.activity = WeakReference(activity)
    }

    fun attach() {
        callCount = service.getCalls()?.size ?: 0
    }

    fun register() {
        callListener.register(service)
    }

    fun release() {
        callListener.unregister(service)
        activity = null
    }

    private fun countCalls() {
        val count = service.getCalls()?.size ?: 0
        if (count != callCount) {
            callCount = count
            listener.onCallCountChanged(count)
        }
    }

    companion object {
        fun create(service: SipService, listener: CallStateListener): CallManager {
            return CallManager(service, listener)
        }
    }
}
