// Stand-in for Google Play services' location library (play-services-location): the real library needs the Play services app, absent here.
package com.google.android.gms.location;

/** A circular region watched for entering and leaving, named by its request id. */
public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    /**
     * The stand-in watches no region itself (the host reports transitions through
     * GeofencingClient.sendEvent), so only the request id is kept.
     */
    final class Builder {
        private String requestId;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        public Geofence build() {
            if (requestId == null) throw new IllegalArgumentException("Request ID not set.");
            String id = requestId;
            return () -> id;
        }
    }
}
