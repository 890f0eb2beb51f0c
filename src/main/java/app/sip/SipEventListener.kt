/*
 * Turns SipService callbacks into broadcasts that CallListener decodes. Every event carries one
 * value under "value", and created or incoming calls also carry the caller's number under
 * "number". CallListener's filter is built from the actions list, so a new event needs both a
 * constant and an entry in that list, or it is never received.
 */
package app.sip

import android.content.Intent
import org.pjsip.pjsip.SipService

/**
 * Tells the registered CallListeners of the service's events, within the app only (broadcasts
 * to the app's own package). The library starting or stopping is reported as a registration
 * status: started is 0 (registration follows), stopped is -1.
 */
class SipEventListener(private val service: SipService) {

    fun onRegState(state: Int) {
        send(regStateAction, state)
    }

    fun onSpeakerChanged(on: Boolean) {
        // This is sent directly because the value is a Boolean, which send's Int parameter cannot
        // carry.
        service.sendBroadcast(Intent(speakerAction).putExtra(extraValue, on).setPackage(service.packageName))
    }

    fun onCallCreated(id: Int, number: String) {
        send(callCreatedAction, id, number)
    }

    fun onIncomingCall(call: SipCall) {
        // The number extra is left out when the call has no display info or no number, since send
        // adds it only when it is non-null.
        send(incomingCallAction, call.id, call.displayInfo?.number)
    }

    fun onCallCount(count: Int) {
        send(callCountAction, count)
    }

    fun onPjsipStarted(started: Boolean) {
        send(regStateAction, if (started) 0 else -1)
    }

    fun onCallState(id: Int) {
        send(callStateAction, id)
    }

    fun onCallDisconnected(id: Int) {
        send(callDisconnectedAction, id)
    }

    private fun send(action: String, value: Int, number: String? = null) {
        // setPackage limits delivery to receivers in this app.
        val intent = Intent(action).putExtra(extraValue, value).setPackage(service.packageName)
        if (number != null) intent.putExtra(extraNumber, number)
        service.sendBroadcast(intent)
    }

    companion object {
        private const val prefix = "app.sip.event."
        const val regStateAction = prefix + "REG_STATE"
        const val speakerAction = prefix + "SPEAKER"
        const val callCreatedAction = prefix + "CALL_CREATED"
        const val incomingCallAction = prefix + "INCOMING_CALL"
        const val callCountAction = prefix + "CALL_COUNT"
        const val callDisconnectedAction = prefix + "CALL_DISCONNECTED"
        const val callStateAction = prefix + "CALL_STATE"
        const val extraValue = "value"
        const val extraNumber = "number"
        val actions = listOf(regStateAction, speakerAction, callCreatedAction, incomingCallAction, callCountAction, callDisconnectedAction, callStateAction)
    }
}
