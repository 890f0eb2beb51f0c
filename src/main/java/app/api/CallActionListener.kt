package app.api

/**
 * What the call-view fragments and adapters ask of the call screen: DTMF digits and transfers.
 */
interface CallActionListener {
    fun onDigitDialed(digit: String)
    fun transferDirect(number: String)
    fun transferAttended(number: String)
    fun transferWait(userId: String)
    fun onTransferToNumber(number: String)
}
