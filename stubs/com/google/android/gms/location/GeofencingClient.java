// Stand-in for Google Play services' location library (play-services-location): the real library needs the Play services app, absent here.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the app's geofences, each with the PendingIntent it was added with, for as long as the
 * process lives (per application). Like the real service it refuses them when the app lacks fine
 * location permission. What the device does (entering or leaving, or geofencing turning
 * unavailable) is delivered by the host through sendEvent, as the broadcast Play services sends.
 */
public class GeofencingClient {
    private static final Map<Context, Map<String, PendingIntent>> registered = new WeakHashMap<>();
    private final Context context;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            source.setException(new SecurityException("GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION ("
                    + GeofenceStatusCodes.GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION + ")"));
            return source.getTask();
        }
        synchronized (registered) {
            Map<String, PendingIntent> geofences = geofencesOf(context);
            for (Geofence geofence : request.getGeofences()) geofences.put(geofence.getRequestId(), pendingIntent);
        }
        source.setResult(null);
        return source.getTask();
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        synchronized (registered) {
            geofencesOf(context).keySet().removeAll(requestIds);
        }
        source.setResult(null);
        return source.getTask();
    }

    private static Map<String, PendingIntent> geofencesOf(Context appContext) {
        Map<String, PendingIntent> geofences = registered.get(appContext);
        if (geofences == null) {
            geofences = new LinkedHashMap<>();
            registered.put(appContext, geofences);
        }
        return geofences;
    }

    /**
     * Host entry: sends the geofence event Play services would send, filled into the PendingIntent
     * each named geofence was registered with (one intent per PendingIntent, with its request ids).
     * An error event (errorCode other than SUCCESS) goes to every registered PendingIntent, without
     * ids. Returns false when no registered geofence matched, so nothing was sent.
     */
    public static boolean sendEvent(Context context, int errorCode, int transition, String... requestIds)
            throws PendingIntent.CanceledException {
        Map<PendingIntent, ArrayList<String>> targets = new LinkedHashMap<>();
        synchronized (registered) {
            for (Map.Entry<String, PendingIntent> geofence : geofencesOf(context.getApplicationContext()).entrySet()) {
                if (errorCode != GeofenceStatusCodes.SUCCESS || Arrays.asList(requestIds).contains(geofence.getKey())) {
                    ArrayList<String> ids = targets.computeIfAbsent(geofence.getValue(), k -> new ArrayList<>());
                    if (errorCode == GeofenceStatusCodes.SUCCESS) ids.add(geofence.getKey());
                }
            }
        }
        for (Map.Entry<PendingIntent, ArrayList<String>> target : targets.entrySet()) {
            Intent event = new Intent()
                    .putExtra(GeofencingEvent.EXTRA_ERROR_CODE, errorCode)
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                    .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, target.getValue());
            target.getKey().send(context, 0, event);
        }
        return !targets.isEmpty();
    }
}
