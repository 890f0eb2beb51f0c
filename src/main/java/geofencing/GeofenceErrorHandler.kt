/*
 * Maps a geofencing status code to a readable message and writes it, with the code and package
 * name, to the error log. It does not throw, retry or show anything to the user.
 */
package geofencing

import android.content.Context
import android.util.Log
import com.google.android.gms.location.GeofenceStatusCodes

/**
 * Reports the error of a geofence event in the log.
 */
object GeofenceErrorHandler {
    private const val TAG = "GeofenceErrorHandler"

    fun handleError(context: Context, errorCode: Int) {
        // Codes other than the three listed here log as "Unknown geofence error".
        val message = when (errorCode) {
            GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE -> "Geofence service is not available now"
            GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES -> "Your app has registered too many geofences"
            GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS -> "Your app has provided too many PendingIntents"
            else -> "Unknown geofence error"
        }
        Log.e(TAG, "Geofence error $errorCode in ${context.packageName}: $message")
    }
}
