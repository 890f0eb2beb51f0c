/*
 * Handles geofence transition broadcasts that GeofenceBroadcastReceiver queues under job id 573.
 * onHandleWork parses the GeofencingEvent and sends error events to GeofenceErrorHandler.
 * Otherwise each triggering geofence is marked active on enter or inactive on exit in the
 * application repository.
 */
package se.zalvanix.unified.geofence

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import se.zalvanix.unified.AppApplication
import geofencing.GeofenceErrorHandler

class GeofenceTransitionsJobIntentService : JobIntentService() {

    private fun handleGeofenceEvent(geofencingEvent: GeofencingEvent)
    {
        val repository = (application as AppApplication).repository
        // Transitions other than enter and exit, such as dwell, match no branch and change
        // nothing.
        when {
            geofencingEvent.geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER -> {
                geofencingEvent.triggeringGeofences.forEach { gf ->
                    repository.getGeofence(gf.requestId)?.let {
                        // The stored item is found by request id, but the active flag is set by
                        // the item's title. Request ids with no stored item are skipped.
                        repository.setGeofenceActive( it.title ?: "", true )
                    }
                }
            }
            geofencingEvent.geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT -> {
                geofencingEvent.triggeringGeofences.forEach { gf ->
                    repository.getGeofence(gf.requestId)?.let {
                        repository.setGeofenceActive( it.title ?: "", false )
                    }
                }
            }
        }
    }

    override fun onHandleWork(intent: Intent) {
        val geofencingEvent = GeofencingEvent.fromIntent(intent)
        if (geofencingEvent.hasError()) {
            GeofenceErrorHandler.handleError(this, geofencingEvent.errorCode)
            return
        }
        handleGeofenceEvent(geofencingEvent)
    }

    companion object {
        fun enqueueWork(context: Context, intent: Intent) {
            enqueueWork(
                context,
                GeofenceTransitionsJobIntentService::class.java,
                573,
                intent
            )
        }
    }
}
