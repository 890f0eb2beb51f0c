/*
 * Reads SIP settings from FlutterSharedPreferences under keys prefixed "flutter.", with an
 * optional single instance kept in the companion object.
 */
package app.service

import android.content.Context
import android.content.SharedPreferences

import app.sip.SipAccountData

import org.json.JSONObject

class SipSettings(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "FlutterSharedPreferences", Context.MODE_PRIVATE
    )

    fun getSipAccount(): SipAccountData? {
        val str = prefs.getString("flutter.sip_account_data", "")

        // A missing or empty value gives null. A non-empty value that is not valid JSON makes
        // JSONObject throw JSONException.
        return if(str != null && str.isNotEmpty()){
            val json = JSONObject(str)

            SipAccountData.fromJson(json)
        } else {
            null
        }

    }

    fun getConnectionMethod(): String {
        return prefs.getString("flutter.sip_connection_method", "wifi") ?: "wifi"
    }

    fun isPjSipEnabled(): Boolean {
        return prefs.getBoolean("flutter.use_pj_sip", false)
    }

    companion object {
        private var instance: SipSettings? = null

        fun getInstance(): SipSettings? {
            return instance
        }

        fun getOrCreate(context: Context): SipSettings {
            // Only the first caller's context is used. setInstance(null) clears the instance, so
            // the next call builds a new one.
            if(getInstance() == null){
                setInstance(SipSettings(context))
            }

            return getInstance()!!
        }

        fun setInstance(instance: SipSettings?) {
            this.instance = instance
        }
    }
}
