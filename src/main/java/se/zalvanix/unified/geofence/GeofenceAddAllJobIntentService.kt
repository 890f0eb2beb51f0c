package se.zalvanix.unified.geofence

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.JobIntentService
import app.service.hasBackgroundLocationPermission
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import se.zalvanix.unified.AppApplication
import geofencing.GeofenceItem

/**
 * Re-registers every stored geofence with the geofencing client. The work runs on a
 * JobIntentService background thread.
 */
class GeofenceAddAllJobIntentService : JobIntentService() {
    private val geofencePendingIntent: PendingIntent by lazy {
        val intent = Intent(this, GeofenceBroadcastReceiver::class.java)
        // We use FLAG_UPDATE_CURRENT so that we get the same pending intent back when
        // adding and removing geofences. This PendingIntent must be FLAG_MUTABLE in
        // order to receive the Geofencing Client's geofence in here.
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        // Request code 6 with FLAG_UPDATE_CURRENT returns the same PendingIntent on every call.
        // Android 12+ requires an explicit mutability flag.
        PendingIntent.getBroadcast(this, 6, intent, flag)
    }

    /**
     * Returns null when latitude, longitude or radius is missing, so such items are skipped rather
     * than registered.
     */
    private fun GeofenceItem.toGeofence(): Geofence? {
        val latitude = latLng?.latitude
        val longitude = latLng?.longitude
        val radius = radius
        return if (latitude != null && longitude != null && radius != null) {
            Geofence.Builder()
                // Set the request ID of the geofence. This is a string to ID
                // the geofence.
                .setRequestId(id)
                .setCircularRegion(
                    latitude,
                    longitude,
                    radius.toFloat()
                )
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                // The geofence never expires.
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                // Create the geofence.
                .build()
        } else {
            null
        }
    }

    /**
     * With INITIAL_TRIGGER_ENTER, a device already inside a geofence when it is added gets an
     * ENTER at once. This restores the active state after boot.
     */
    private fun buildGeofencingRequest(geofenceList: List<Geofence>): GeofencingRequest {
        return GeofencingRequest.Builder()
            // Notification to trigger when the Geofence is created
            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            // Add the geofences to be monitored by geofencing service.
            .addGeofences(geofenceList)
            .build()
    }

    override fun onHandleWork(intent: Intent) {
        LocationServices.getGeofencingClient(this)?.also { geofencingClient ->
            val repository = (application as AppApplication).repository
            addGeofences(repository.getGeofences(), geofencingClient)
        }
    }

    @SuppressLint("MissingPermission")
    fun addGeofences(geofences: List<GeofenceItem>, geofencingClient: GeofencingClient) {
        // With no stored geofences there is nothing to watch, so the location service is told to
        // stop.
        if (geofences.isEmpty())
        {
            val serviceIntent =
                Intent(this@GeofenceAddAllJobIntentService, LocationBackgroundService::class.java)
            serviceIntent.action = "ACTION.STOPFOREGROUND_ACTION"
            startService(serviceIntent)
        }else{
            val geofenceList: MutableList<Geofence> = ArrayList()
            for (geofence in geofences) {
                val gf = geofence.toGeofence()
                if (gf != null) {
                    geofenceList.add(gf)
                }
            }
            // Permission is checked again because it can be revoked between boot and when this job
            // runs. A request needs at least one geofence, so nothing is added when none converted.
            if (geofenceList.isNotEmpty() && hasBackgroundLocationPermission())
            {
                geofencingClient.addGeofences(buildGeofencingRequest(geofenceList), geofencePendingIntent)
            }
        }
    }

    companion object {
        fun enqueueWork(context: Context, intent: Intent) {
            // Job ID 574 must stay fixed for this class and differ from the transitions service's
            // 573.
            enqueueWork(
                context,
                GeofenceAddAllJobIntentService::class.java,
                574,
                intent
            )
        }
    }
}
