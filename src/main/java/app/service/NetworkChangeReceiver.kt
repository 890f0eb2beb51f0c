/*
 * A base broadcast receiver that reports the current network transport to a subclass each time a
 * connectivity-change broadcast arrives. Callers pair register and unregister on the same Context.
 * The registered flag stops repeated calls from registering twice or from unregistering a receiver
 * that is not registered. onReceive maps each event to a label through getNetworkType and passes
 * it to the subclass's onNetworkChanged.
 */
package app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

abstract class NetworkChangeReceiver: BroadcastReceiver() {
    private val connectivityAction: String =
        "android.net.conn.CONNECTIVITY_CHANGE"

    private var registered = false
    /**
     * Same mapping as Context.activeNetworkType: "WIFI", "CELL" or "ETHERNET", or "" for no
     * network or another transport.
     */
    private fun getNetworkType(context: Context): String {
        var type = ""
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = cm.activeNetwork ?: return type
            val networkCapabilities = cm.getNetworkCapabilities(network) ?: return type
            type = when {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELL"
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
                else -> ""
            }
        } else {
            val activeNetwork = cm.activeNetworkInfo
            if (activeNetwork != null) {
                type = when(activeNetwork.type) {
                    ConnectivityManager.TYPE_WIFI -> "WIFI"
                    ConnectivityManager.TYPE_MOBILE -> "CELL"
                    ConnectivityManager.TYPE_ETHERNET -> "ETHERNET"
                    else -> ""
                }
            }
        }
        return type
    }

    abstract fun onNetworkChanged(networkType: String)

    fun register(context: Context) {
        if (!registered) {
            // The flag is set before registering and reset in the catch, so a failed registration
            // lets a later call try again.
            registered = true
            try {
                val intentFilter = IntentFilter()
                intentFilter.addAction(connectivityAction)
                context.registerReceiver(this, intentFilter)
            } catch (e: Exception) {
                android.util.Log.e("NetworkChangeReceiver", "error NetworkChangeReceiver register receiver " + e.message)
                registered = false
            }
        }
    }

    fun unregister(context: Context) {
        if (registered) {
            try {
                context.unregisterReceiver(this)
                // The flag is cleared only on success; if unregisterReceiver throws, it stays
                // true.
                registered = false
            } catch (e: Exception) {
                android.util.Log.e("NetworkChangeReceiver", "error NetworkChangeReceiver unregister receiver " + e.message)
            }
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // The connectivity broadcast is sticky, so registering replays the last one at once.
        // Skipping it means onNetworkChanged fires only for changes made after register.
        if (intent == null || context == null || isInitialStickyBroadcast) return
        if (intent.action == connectivityAction) {
            onNetworkChanged(getNetworkType(context))
        }
    }
}
