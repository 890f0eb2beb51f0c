package se.zalvanix.unified.geofence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Triggered by a system initiated broadcast, due to geofence
 * transitions.
 *
 */
class GeofenceBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Work is handed to a job because onReceive must return quickly, and the process may be
        // killed afterwards.
        GeofenceTransitionsJobIntentService.enqueueWork(context, intent)
    }
}
