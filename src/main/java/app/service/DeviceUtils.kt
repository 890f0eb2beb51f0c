/*
 * Top-level helpers for device queries: looking up a string resource by name, labelling the
 * current network transport, checking location and audio permissions, testing the API level, and
 * stripping whitespace. Each function holds no state and reads the system on every call, so a
 * result reflects only the moment of that call. The location permission checks use the
 * isAndroid…OrLater tests to decide which permissions count on the running API level.
 */
package app.service

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

import androidx.core.content.ContextCompat

fun getStringResourceByName(context: Context, resName: String): String {
    val packageName: String = context.packageName
    // getIdentifier returns 0 when no string resource has this name. That case is mapped to an
    // empty string, because passing 0 to getString would throw Resources.NotFoundException.
    val resId: Int = context.resources.getIdentifier(resName, "string", packageName)
    return if (resId == 0) {
        ""
    } else context.getString(resId)
}

/**
 * Yields "WIFI", "CELL" or "ETHERNET", or "" when there is no active network, no capabilities for
 * it, or some other transport. NetworkChangeReceiver repeats this mapping privately.
 */
val Context.activeNetworkType: String
    get() {
        var type = ""
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = cm.activeNetwork ?: return type
            val networkCapabilities = cm.getNetworkCapabilities(network) ?: return type
            // The checks run in order, so a network that reports both Wi-Fi and cellular
            // transports is labelled "WIFI".
            type = when {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELL"
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
                else -> ""
            }
        } else {
            // activeNetwork only exists from API 23, so older devices fall back to the NetworkInfo
            // type constants.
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

fun isAndroid9(): Boolean {
    // This is an exact match: it is true only on API 28 and false on every later release.
    return Build.VERSION.SDK_INT == Build.VERSION_CODES.P
}

fun Context.hasLocationPermission(): Boolean {
    return (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
            (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
}

fun isAndroid10OrLater(): Boolean {
    return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
}

fun isAndroid11OrLater(): Boolean {
    return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R
}

fun Context.hasBackgroundLocationPermission(): Boolean {
    // Background location only exists from API 29. On 11 and later, fine or coarse plus background
    // counts. On 10, fine plus background is required. Below 10, fine alone is enough.
    return if (isAndroid11OrLater()) {
        ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
    } else if (isAndroid10OrLater()){
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
    } else {
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }
}

fun Context.hasRecordAudioPermission(): Boolean {
    return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED
}

fun isAndroid5OrLater(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
}

fun isAndroid6OrLater(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
}

fun isAndroid8OrLater(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
}

fun String.removeWhitespace(): String {
    // Removes every whitespace character, not just those at the ends, so " a b\t" becomes "ab".
    return "\\s".toRegex().replace(this, "")
}
