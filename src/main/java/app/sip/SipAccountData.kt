/*
 * Holds the settings of one SIP account, fills them from JSON or a Parcel, and turns them into a
 * pjsua2 AccountConfig. The init block sets the defaults, empty strings and port 5060, before the
 * Parcel constructor reads its values; setters change the fields afterwards. toAccountConfig
 * derives the identity, registrar and proxy URIs and the security, NAT and IP-change settings from
 * the current fields. Only the seven account fields travel through a Parcel; the transport id,
 * IPv6 flag and any held config return to their defaults on the receiving side.
 */
package app.sip

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject
import org.pjsip.pjsua2.AccountConfig
import org.pjsip.pjsua2.AuthCredInfo
import org.pjsip.pjsua2.pjmedia_srtp_use
import org.pjsip.pjsua2.pjsua_call_flag
import org.pjsip.pjsua2.pjsua_ipv6_use
import org.pjsip.pjsua2.pjsua_stun_use
import java.util.Locale

/** This class holds all the sip account data.
 */
class SipAccountData() : Parcelable {

    private val authType = "digest"
    private val authScheme = "plain"

    private var pbxAccountId: String
    private var hostname: String
    private var username: String
    private var password: String
    private var srtp: String
    private var transport: String
    private var port: Long
    private var accountConfig: AccountConfig? = null
    /**
     * -1 goes into the config as the transport id until setTransportId supplies another value.
     */
    private var transportId = -1
    private var ipv6Enabled = false

    private constructor(parcel: Parcel) : this() {
        pbxAccountId = parcel.readString() ?: ""
        hostname = parcel.readString() ?: ""
        username = parcel.readString() ?: ""
        password = parcel.readString() ?: ""
        srtp = parcel.readString() ?: ""
        transport = parcel.readString() ?: ""
        port = parcel.readLong()
    }

    init {
        pbxAccountId = ""
        hostname = ""
        username = ""
        password = ""
        srtp = ""
        transport = ""
        port = 5060L
    }

    /**
     * Returns the accountConfig for this sip account
     */
    fun toAccountConfig(): AccountConfig {

        // A held config is returned unchanged; setIpv6Enabled and setTransportId are the only
        // setters that also write into it.
        if (accountConfig != null) {
            return accountConfig!!
        }

        val result = AccountConfig()

        // For username 100, host H, transport tcp and port 5060 this gives sip:100@H,
        // sip:100@H;transport=tcp and sip:H:5060;transport=tcp. The transport goes in as stored,
        // not lowercased.
        val idUri = "sip:$username@$hostname"
        val regUri = "$idUri;transport=$transport"
        val proxyUri = "sip:$hostname:$port;transport=$transport"

        result.setIdUri(idUri)
        // Compared after English-locale lowercasing, so YES and Prefer match too; any other value,
        // including an empty one, disables SRTP.
        val srtpUse = when (srtp.lowercase(Locale.ENGLISH)) {
            "yes" -> pjmedia_srtp_use.PJMEDIA_SRTP_MANDATORY
            "prefer" -> pjmedia_srtp_use.PJMEDIA_SRTP_OPTIONAL
            else -> pjmedia_srtp_use.PJMEDIA_SRTP_DISABLED
        }
        result.mediaConfig.srtpUse = srtpUse
        result.regConfig.registrarUri = regUri
        result.regConfig.timeoutSec = 10L
        val authCreds = result.sipConfig.authCreds
        authCreds.clear()
        // Realm * lets this credential answer a challenge from any realm, and data type 0 marks
        // the last argument as a plain password.
        authCreds.add(AuthCredInfo("Digest", "*", username, 0, password))
        val proxies = result.sipConfig.proxies
        proxies.clear()
        proxies.add(proxyUri)
        result.natConfig.iceEnabled = false
        val stunUse = pjsua_stun_use.PJSUA_STUN_USE_DEFAULT
        result.natConfig.mediaStunUse = stunUse
        result.natConfig.sipStunUse = stunUse
        result.mediaConfig.ipv6Use = when (ipv6Enabled) {
            true -> pjsua_ipv6_use.PJSUA_IPV6_ENABLED
            else -> pjsua_ipv6_use.PJSUA_IPV6_DISABLED
        }
        result.sipConfig.transportId = transportId
        // Calls stay up across a network change and are re-invited with fresh media and an updated
        // Contact; the two flags are ORed into one bit mask.
        result.ipChangeConfig.hangupCalls = false
        result.ipChangeConfig.reinviteFlags = (pjsua_call_flag.PJSUA_CALL_REINIT_MEDIA.swigValue().toLong()
                or pjsua_call_flag.PJSUA_CALL_UPDATE_CONTACT.swigValue().toLong())

        return result
    }

    fun getPbxAccountId(): String {
        return pbxAccountId
    }

    fun getHostname(): String {
        return hostname
    }

    fun getPort(): Long {
        return port
    }

    override fun describeContents(): Int {
        return 0
    }

    fun getTransport(): String {
        return transport
    }

    fun getLowerTransport(): String {
        return transport.lowercase(Locale.ENGLISH)
    }

    fun getUsername(): String {
        return username
    }

    fun setPbxAccountId(pbxAccountId: String) {
        this.pbxAccountId = pbxAccountId
    }

    fun setHostname(hostname: String) {
        this.hostname = hostname
    }

    fun setIpv6Enabled(ipv6Enabled: Boolean) {
        this.ipv6Enabled = ipv6Enabled
        // Keeps a held config in step with the flag, with the same mapping toAccountConfig uses.
        if (accountConfig != null) {
            accountConfig!!.mediaConfig.ipv6Use = when (ipv6Enabled) {
                true -> pjsua_ipv6_use.PJSUA_IPV6_ENABLED
                else -> pjsua_ipv6_use.PJSUA_IPV6_DISABLED
            }
        }
    }

    fun setPassword(password: String) {
        this.password = password
    }

    fun setPort(port: Long) {
        this.port = port
    }

    fun setSrtp(srtp: String) {
        this.srtp = srtp
    }

    fun setTransportId(transportId: Int) {
        this.transportId = transportId
        if (accountConfig != null) {
            accountConfig!!.sipConfig.transportId = transportId
        }
    }

    fun setTransport(transport: String) {
        this.transport = transport
    }

    fun setUsername(username: String) {
        this.username = username
    }

    companion object CREATOR : Parcelable.Creator<SipAccountData> {

        override fun createFromParcel(parcel: Parcel): SipAccountData {
            return SipAccountData(parcel)
        }

        override fun newArray(size: Int): Array<SipAccountData?> {
            return arrayOfNulls(size)
        }

        /**
         * Every key must exist, or JSONObject.get throws. Port must be decimal text that converts
         * to Long, otherwise toLong throws NumberFormatException. Values pass through toString, so
         * numeric JSON values also work for the string fields.
         */
        fun fromJson(json: JSONObject): SipAccountData {

            val data = SipAccountData()
            data.setPbxAccountId(json.get("pbx_account_id").toString())
            data.setHostname(json.get("hostname").toString())
            data.setPort(json.get("port").toString().toLong())
            data.setUsername(json.get("username").toString())
            data.setPassword(json.get("password").toString())
            data.setSrtp(json.get("srtp").toString())
            data.setTransport(json.get("transport").toString())
            return data

        }

    }

    /**
     * The write order must match the reads in the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(pbxAccountId)
        parcel.writeString(hostname)
        parcel.writeString(username)
        parcel.writeString(password)
        parcel.writeString(srtp)
        parcel.writeString(transport)
        parcel.writeLong(port)
    }
}
