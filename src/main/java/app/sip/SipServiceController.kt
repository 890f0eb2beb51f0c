package app.sip

import android.content.Context
import android.content.Intent
import org.pjsip.pjsip.SipService

/**
 * Stateless. Each companion function sends an Intent to SipService, and the service tells
 * operations apart by the SipActions action string.
 */
class SipServiceController : SipActions {

    companion object {

        /** Starts the Sip-Service.
         * @param[context] Current Application context
         */
        fun startService(context: Context) {
            val intent = Intent(context, SipService::class.java)
            intent.action = SipActions.startAction()
            context.startService(intent)
        }

        /**
         * Start a new outgoing call by the SIP service.
         * @param[context] Current Application context
         * @param[numberToCall] The number to call
         * @param[displayName] Display name of the called person
         */
        fun makeCall(context: Context, numberToCall: String, displayName: String) {
            val intent = Intent(context, SipService::class.java)
            intent.action = SipActions.makeCallAction()
            // Extras are keyed by SipActions names, so the service must read them back under the
            // same keys.
            intent.putExtra(SipActions.extraNumber(), numberToCall)
            intent.putExtra(SipActions.extraDisplayName(), displayName)
            context.startService(intent)
        }

        /**
         * Update the current SIP account from the SIP service.
         * @param[context] Current Application context
         * @param[accountData] The new account data
         */
        fun updateAccount(context: Context, accountData: SipAccountData?) {
            val intent = Intent(context, SipService::class.java)
            intent.action = SipActions.updateAccountAction()
            intent.putExtra(SipActions.extraAccountData(), accountData)
            // startService throws IllegalStateException when the app may not start a service. In
            // that case the update is dropped silently instead of crashing the caller.
            try {
                context.startService(intent)
            } catch (e: IllegalStateException) {
            }
        }

        /**
         * Hangsup the currently active call
         * @param[context] Current Application context
         */
        fun hangupCalls(context: Context) {
            val intent = Intent(context, SipService::class.java)
            intent.action = SipActions.hangupAction()
            context.startService(intent)
        }

        /**
         * Toggles the speaker of the running SIP service
         * @param[context] Current Application context
         */
        fun toggleSpeaker(context: Context) {
            val intent = Intent(context, SipService::class.java)
            intent.action = SipActions.actionKeys.toggleSpeakerAction()
            context.startService(intent)
        }

        /**
         * Stops the running SIP service
         * @param[context] Current Application context
         */
        fun stopService(context: Context) {
            val intent = Intent(context, SipService::class.java)
            intent.action = SipActions.stopAction()
            // The stop request travels through startService like every other action. A failure to
            // deliver it is swallowed.
            try {
                context.startService(intent)
            } catch (e: IllegalStateException) {
            }
        }
    }
}
