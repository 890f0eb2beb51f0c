package app.sip

/**
 * The intent actions and extras between SipServiceController (sender) and SipService (receiver).
 * The controller's names delegate to actionKeys, so every intent it sends meets a branch of
 * SipService.onStartCommand under the keys that branch reads.
 */
interface SipActions {

    companion object {
        fun logPrefix(): String = actionKeys.tagPrefix()
        fun startAction(): String = actionKeys.startAction()
        fun updateAccountAction(): String = actionKeys.startAction()
        fun extraAccountData(): String = actionKeys.accountDataKey()
        fun makeCallAction(): String = actionKeys.placeCallAction()
        fun extraNumber(): String = actionKeys.numberKey()
        fun extraDisplayName(): String = actionKeys.nameKey()
        fun hangupAction(): String = actionKeys.hangupAction()
        fun stopAction(): String = actionKeys.stopAction()
    }

    object actionKeys {
        private const val prefix = "app.sip.action."

        fun tagPrefix(): String = "PjsipAndroid - "
        fun startAction(): String = prefix + "START"
        fun stopAction(): String = prefix + "STOP"
        fun reportAction(): String = prefix + "REPORT"
        fun restartAction(): String = prefix + "RESTART"
        fun placeCallAction(): String = prefix + "PLACE_CALL"
        fun hangupAction(): String = prefix + "HANGUP"
        fun toggleSpeakerAction(): String = prefix + "TOGGLE_SPEAKER"
        fun accountDataKey(): String = "accountData"
        fun numberKey(): String = "number"
        fun nameKey(): String = "displayName"
        fun restartKey(): String = "restart"
    }
}
