// Stand-in for Google Play services' location library (play-services-location): the real library needs the Play services app, absent here.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Fused locations, answered here from Android's own LocationManager: the last location is the
 * newest last known location of any provider; updates come from the fused provider (the passive
 * one for PRIORITY_NO_POWER) at the request's interval and quality, on the given looper.
 */
public class FusedLocationProviderClient {
    private static final Map<LocationCallback, LocationListener> listeners =
            Collections.synchronizedMap(new WeakHashMap<>());
    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        try {
            Location newest = null;
            // Play services answers from its own fused estimate, but this checks every platform
            // provider and keeps the fix with the largest getTime(). If no provider has a fix, the
            // result is null.
            for (String provider : locationManager.getAllProviders()) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
            }
            source.setResult(newest);
        } catch (SecurityException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        try {
            removeUpdates(callback);
            if (request.getPriority() == LocationRequest.PRIORITY_NO_POWER) {
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, request.getInterval(), 0f, listener, handler.getLooper());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                android.location.LocationRequest platformRequest = new android.location.LocationRequest.Builder(request.getInterval())
                        .setQuality(request.getPriority())
                        .setMinUpdateIntervalMillis(Math.min(request.getFastestInterval(), request.getInterval()))
                        .build();
                locationManager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, platformRequest, handler::post, listener);
            } else {
                // Below Android 12 nothing is fused here, unlike the real client.
                // PRIORITY_HIGH_ACCURACY uses GPS alone, every other priority uses the network
                // provider, and the fastest interval is ignored.
                String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                        ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
                locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, listener, handler.getLooper());
            }
            listeners.put(callback, listener);
            source.setResult(null);
        } catch (SecurityException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        removeUpdates(callback);
        source.setResult(null);
        return source.getTask();
    }

    private void removeUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) locationManager.removeUpdates(listener);
    }
}
