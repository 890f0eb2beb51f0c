/*
 * Turns SipEventListener's broadcasts into callbacks. register builds a filter from every action
 * in SipEventListener.actions and attaches one private receiver. That receiver dispatches each
 * intent by its action and unpacks the single "value" extra. Subclasses must implement the five
 * abstract callbacks and may override onCallCount and onCallStateChanged. unregister needs an
 * earlier register on the same context, because Android's unregisterReceiver throws for a receiver
 * it does not know.
 */
package app.sip

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

/**
 * Receives SipEventListener's events (app-package broadcasts) on the main thread between
 * register and unregister.
 */
abstract class CallListener {

    abstract fun onCallDisconnected(state: Int)
    abstract fun onRegistrationStatus(state: Int)
    abstract fun onSpeakerChanged(status: Boolean)
    abstract fun onCallCreate(state: Int)
    abstract fun onCallInit(state: Int)

    /** The number of calls changed; 0 means none is left. */
    open fun onCallCount(count: Int) {}

    /** A call's state changed (other than to disconnected): its id. */
    open fun onCallStateChanged(id: Int) {}

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent ?: return
            // A missing extra falls back to -1 for ids and states, to false for the speaker and to
            // 0 for the count.
            val key = SipEventListener.extraValue
            when (intent.action) {
                SipEventListener.regStateAction -> onRegistrationStatus(intent.getIntExtra(key, -1))
                SipEventListener.speakerAction -> onSpeakerChanged(intent.getBooleanExtra(key, false))
                SipEventListener.callCreatedAction -> onCallCreate(intent.getIntExtra(key, -1))
                SipEventListener.incomingCallAction -> onCallInit(intent.getIntExtra(key, -1))
                // With a default of 0, a count broadcast without its extra reads as no calls left.
                SipEventListener.callCountAction -> onCallCount(intent.getIntExtra(key, 0))
                SipEventListener.callDisconnectedAction -> onCallDisconnected(intent.getIntExtra(key, -1))
                SipEventListener.callStateAction -> onCallStateChanged(intent.getIntExtra(key, -1))
            }
        }
    }

    fun register(context: Context) {
        val filter = IntentFilter()
        SipEventListener.actions.forEach { filter.addAction(it) }
        // From API 33 a runtime receiver must declare whether it is exported, and
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }

    fun unregister(context: Context) {
        context.unregisterReceiver(receiver)
    }
}
