/*
 * Keeps circular geofences registered with the Play services geofencing client and a JSON copy of
 * them in SharedPreferences. add and remove first ask the client. Only when the task succeeds do
 * they rewrite the stored list through update and call onSuccess. A failure logs and calls
 * onFailure, leaving the store as it was. Every write goes through the synchronized update, which
 * reads the list with getGeofences, applies a change and writes the whole array back.
 */
package repository

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import geofencing.GeofenceItem
import org.json.JSONArray
import org.json.JSONObject
import se.zalvanix.unified.geofence.GeofenceBroadcastReceiver

/**
 * The app's geofences, kept as a JSON array in SharedPreferences. A geofence is stored once the
 * geofencing client has registered it, and dropped once the client has removed it.
 */
class Repository(private val context: Context) {
    private val logTag = "Repository"
    /**
     * The "geofences" key holds the complete list as one JSON array string.
     */
    private val prefs = context.getSharedPreferences("GeofenceRepository", Context.MODE_PRIVATE)
    private val geofencingClient = LocationServices.getGeofencingClient(context)

    // The same PendingIntent as GeofenceAddAllJobIntentService builds (request code 6).
    private val geofencePendingIntent: PendingIntent by lazy {
        val intent = Intent(context, GeofenceBroadcastReceiver::class.java)
        // From Android 12 a PendingIntent must state its mutability. It is mutable so the
        // geofencing service can add the transition data to the intent it fires.
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        PendingIntent.getBroadcast(context, 6, intent, flag)
    }

    /**
     * Parses afresh on each call, and the "[]" default gives an empty list. A missing id,
     * profileId or hexColor makes getString throw. Absent lat/lng, radius or title become null,
     * and active defaults to false.
     */
    fun getGeofences(): List<GeofenceItem> {
        val json = JSONArray(prefs.getString("geofences", "[]"))
        return (0 until json.length()).map { i ->
            val item = json.getJSONObject(i)
            GeofenceItem(
                item.getString("id"),
                if (item.has("lat") && item.has("lng")) LatLng(item.getDouble("lat"), item.getDouble("lng")) else null,
                if (item.has("radius")) item.getDouble("radius") else null,
                item.getString("profileId"),
                if (item.has("title")) item.getString("title") else null,
                item.getString("hexColor"),
                item.optBoolean("active")
            )
        }
    }

    /**
     * Returns the first stored geofence with that id, or null when none matches.
     */
    fun getGeofence(requestId: String): GeofenceItem? {
        return getGeofences().firstOrNull { it.id == requestId }
    }

    /**
     * The store changes, and a callback runs, only inside the completion listener, which Tasks
     * runs on the main thread by default.
     */
    fun add(geofence: GeofenceItem, onSuccess: () -> Unit, onFailure: () -> Unit) {
        val latLng = geofence.latLng
        val radius = geofence.radius
        // Without a position and radius there is no circular region, so onFailure runs at once and
        // neither the client nor the store is touched.
        if (latLng == null || radius == null) return onFailure()
        val request = GeofencingRequest.Builder()
            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            .addGeofences(listOf(
                Geofence.Builder()
                    .setRequestId(geofence.id)
                    .setCircularRegion(latLng.latitude, latLng.longitude, radius.toFloat())
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .build()
            ))
            .build()
        geofencingClient.addGeofences(request, geofencePendingIntent).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // Removing the same id first makes a re-add replace rather than duplicate. For
                // example, stored [a, b] plus a new a gives [b, a'].
                update { list -> list.filter { it.id != geofence.id } + geofence }
                onSuccess()
            } else {
                Log.e(logTag, "add geofence ${geofence.id} failed", task.exception)
                onFailure()
            }
        }
    }

    fun remove(geofence: GeofenceItem, onSuccess: () -> Unit, onFailure: () -> Unit) {
        // The client removes by request id. The stored entry is dropped only after that succeeds.
        geofencingClient.removeGeofences(listOf(geofence.id)).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                update { list -> list.filter { it.id != geofence.id } }
                onSuccess()
            } else {
                Log.e(logTag, "remove geofence ${geofence.id} failed", task.exception)
                onFailure()
            }
        }
    }

    fun setGeofenceActive(title: String, active: Boolean) {
        // Matches by title, not id: every geofence with that title changes, and a missing title
        // compares as "". Only the flag changes; the geofencing client is not called.
        update { list -> list.map { if ((it.title ?: "") == title) it.copy(active = active) else it } }
    }

    // Read, change and write under one lock: transitions arrive on a job thread, adds on the main one.
    @Synchronized
    private fun update(change: (List<GeofenceItem>) -> List<GeofenceItem>) {
        val json = JSONArray()
        change(getGeofences()).forEach {
            val item = JSONObject()
                .put("id", it.id)
                .put("profileId", it.profileId)
                .put("hexColor", it.hexColor)
                .put("active", it.active)
            // Optional fields are written only when non-null, so getGeofences reads them back as
            // null through its has() checks.
            it.latLng?.let { latLng -> item.put("lat", latLng.latitude).put("lng", latLng.longitude) }
            it.radius?.let { radius -> item.put("radius", radius) }
            it.title?.let { title -> item.put("title", title) }
            json.put(item)
        }
        // apply() updates the in-memory preferences at once and writes to disk later, so the next
        // getGeofences already sees this list.
        prefs.edit().putString("geofences", json.toString()).apply()
    }
}
