// Stand-in for Google Play services' location library (play-services-location): the real library needs the Play services app, absent here.
package com.google.android.gms.location;

/** The error codes of geofencing calls and of GeofencingEvent.getErrorCode(). */
public final class GeofenceStatusCodes {
    public static final int SUCCESS = 0;
    public static final int GEOFENCE_NOT_AVAILABLE = 1000;
    public static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;
    public static final int GEOFENCE_TOO_MANY_PENDING_INTENTS = 1002;
    public static final int GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION = 1004;

    private GeofenceStatusCodes() {
    }
}
