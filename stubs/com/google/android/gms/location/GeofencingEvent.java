// Stand-in for Google Play services' location library (play-services-location): the real library needs the Play services app, absent here.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** Reads the geofence event that GeofencingClient.sendEvent fills into a registered PendingIntent. */
public class GeofencingEvent {
    static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.geofence.error_code";
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.geofence.transition";
    static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.geofence.request_ids";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences = new ArrayList<>();

    private GeofencingEvent(Intent intent) {
        errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, GeofenceStatusCodes.SUCCESS);
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (ids != null) {
            for (String id : ids) triggeringGeofences.add(new Geofence.Builder().setRequestId(id).build());
        }
    }

    /**
     * This always returns an event, even for an intent without geofence extras, which reads as no
     * error and transition -1. Play services returns null for an intent that is not a geofencing
     * event.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return errorCode != GeofenceStatusCodes.SUCCESS;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
