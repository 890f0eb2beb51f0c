/*
 * Runs a service that keeps fused location updates registered and is driven by intent actions.
 * STARTFOREGROUND connects the Google API client, or requests updates if it is already connected.
 * RESTART reapplies the interval and priority read from shared preferences. STOPFOREGROUND removes
 * updates, disconnects and stops the service. onCreate runs first: it posts the notification,
 * builds the request and callback, and creates the client, and onConnected later requests updates.
 * A static flag, shared across instances and set from task success listeners, records whether
 * updates are registered. Location results are only logged.
 */
package se.zalvanix.unified.geofence

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.util.Log
import app.service.getStringResourceByName
import app.service.hasBackgroundLocationPermission
import app.service.isAndroid5OrLater
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

class LocationBackgroundService : Service(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private var googleApiClient: GoogleApiClient? = null
    private var locationRequest: LocationRequest? = null
    private var locationCallback: LocationCallback? = null
    private var fusedLocationClient: FusedLocationProviderClient? = null

    private val binder = LocalBinder()
    private val logTag = "[ANDROIDLOCATION]"
    private val notificationId = 21324354
    private val channelId = "geofenceChannelId21324354"
    private var notificationTitle = ""
    private var notificationDesc = ""

    companion object {
        /**
         * This flag lives in the companion, so it outlives a single service instance. It is set
         * true only after the update task succeeds, and false after a remove succeeds or just
         * before a restart re-requests. requestLocationUpdates does not register again while it is
         * true.
         */
        private var locationUpdatesActive = false

        fun isLocationUpdating(): Boolean {
            return locationUpdatesActive
        }

        /**
         * Runs after removeLocationUpdates succeeds during a restart. It clears the flag first so
         * requestLocationUpdates does not skip, then rebuilds the request from preferences and
         * registers again.
         */
        private fun restartLocationUpdates(service: LocationBackgroundService, result: Void?) {
            Log.i(service.logTag, "onStartCommand Received RESTART Intent removed location updates")
            locationUpdatesActive = false
            service.configureLocationRequest()
            service.requestLocationUpdates()
        }

        private fun onRemoveUpdatesSuccess(result: Void?) {
            locationUpdatesActive = false
        }

        private fun onStopRemoveSuccess(result: Void?) {
            locationUpdatesActive = false
        }

        private fun onLocationUpdatesAdded(result: Void?) {
            locationUpdatesActive = true
        }
    }

    /**
     * The binder has no members, so a client that binds gets nothing beyond the binder itself.
     */
    inner class LocalBinder : Binder() {

    }

    private fun initFusedLocationClient(): FusedLocationProviderClient?
    {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        return fusedLocationClient
    }

    private fun createLocationCallback()
    {
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                super.onLocationResult(locationResult)

                Log.i(logTag, "ANDROIDLOCATION onLocationResult: ${locationResult?.lastLocation}")
            }
        }
    }

    private fun configureLocationRequest()
    {
        // get preferences
        val prefs = this.getSharedPreferences(
            "FlutterSharedPreferences", Context.MODE_PRIVATE
        )
        val priorityStr = prefs.getString("flutter.geofence_android_priority", "default")
        val intervalStr = prefs.getString("flutter.geofence_android_interval", "10")
        // The preference value is in minutes. The default "10" gives 10 * 1000 * 60 = 600000 ms,
        // and the fastest interval below becomes 300000 ms.
        val intervalMillis = (intervalStr?.toLong() ?: 10L) * 1000*60
        // The request is created once and then changed in place, so a restart updates the same
        // instance that requestLocationUpdates later passes in.
        if (locationRequest == null)
        {
            locationRequest = LocationRequest()
        }
        // Any string other than high, low or none, including the "default" fallback, selects
        // balanced power accuracy. "none" makes requestLocationUpdates skip registration entirely.
        val priority = when {
            priorityStr.equals("high") -> {
                LocationRequest.PRIORITY_HIGH_ACCURACY
            }
            priorityStr.equals("low") -> {
                LocationRequest.PRIORITY_LOW_POWER
            }
            priorityStr.equals("none") -> {
                LocationRequest.PRIORITY_NO_POWER
            }
            else -> {
                LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
            }
        }
        locationRequest?.interval = intervalMillis
        locationRequest?.fastestInterval = intervalMillis / 2
        locationRequest?.priority = priority
    }

    private fun getFusedLocationClient() : FusedLocationProviderClient?
    {
        // The client is created on first use and cached for later calls.
        return fusedLocationClient ?: initFusedLocationClient()
    }

    private fun buildForegroundNotification() : Notification
    {
        // NotificationChannel needs API 26, so this is called only from onCreate behind the Oreo
        // check.
        val notificationChannel = NotificationChannel(channelId, notificationTitle, NotificationManager.IMPORTANCE_DEFAULT);

        val notificationManager = getSystemService(NotificationManager::class.java);
        notificationManager!!.createNotificationChannel(notificationChannel);

        val notificationBuilder = Notification.Builder(applicationContext, channelId).setAutoCancel(true)
        if (isAndroid5OrLater()) {
            notificationBuilder.setSmallIcon(android.R.drawable.ic_menu_mylocation)
            notificationBuilder.setColor(Color.WHITE)
        }
        notificationBuilder.setContentTitle(notificationTitle)
        notificationBuilder.setContentText(notificationDesc)

        return notificationBuilder.build();
    }

    @SuppressLint("MissingPermission")
    private fun requestLocationUpdates() {
        // Nothing happens until onCreate has built the client. If background permission has been
        // lost, the whole service is torn down instead of just skipping the request.
        if (googleApiClient != null) {
            val locationBackgroundAllowed = hasBackgroundLocationPermission()
            if (!locationBackgroundAllowed) {
                googleApiClient?.disconnect()
                stopForeground(true)
                stopSelf()
                return
            }

            if (!locationUpdatesActive) {
                if (locationRequest?.priority == LocationRequest.PRIORITY_NO_POWER) {
                    Log.i(logTag, "ANDROIDGEOFENCE PRIORITY: LocationRequest.PRIORITY_NO_POWER, don't start location update")
                } else {
                    val locationUpdateTask = getFusedLocationClient()?.requestLocationUpdates(
                        locationRequest,
                        locationCallback,
                        Looper.myLooper()
                    )
                    // The flag becomes true only when the task succeeds. A failed task leaves it
                    // false, so a later start or restart tries again.
                    locationUpdateTask?.addOnSuccessListener(::onLocationUpdatesAdded)
                }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        Log.i(logTag, "LocationBackgroundService onBind")
        return binder
    }

    override fun onCreate() {
        super.onCreate()

        notificationTitle = getStringResourceByName(this, "geofence_notification_title")
        notificationDesc = getStringResourceByName(this, "geofence_notification_desc")
        Log.i(logTag, "LocationBackgroundService onCreate")


        // On API 26 and later the boot receiver starts the service with startForegroundService, so
        // startForeground is called here in onCreate. Below that the service runs as a plain
        // started service with no notification.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            startForeground(notificationId, buildForegroundNotification())
        }

        configureLocationRequest()
        createLocationCallback()

        // The client is built but not connected here. Only a STARTFOREGROUND intent calls connect,
        // and onConnected then requests updates.
        googleApiClient = GoogleApiClient.Builder(this)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build()
    }

    override fun onConnected(connectionHint: Bundle?) {
        // Preferences are read again on each connection, so changes made while disconnected take
        // effect.
        if (googleApiClient?.isConnected == true) {
            configureLocationRequest()
            requestLocationUpdates()
        }
    }

    /**
     * Suspension and connection failure take no action here.
     */
    override fun onConnectionSuspended(cause: Int) {
    }

    override fun onConnectionFailed(result: ConnectionResult) {
    }

    override fun onDestroy() {
        Log.i(logTag, "LocationBackgroundService onDestroy")
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(logTag, "LocationBackgroundService onStartCommand")

        super.onStartCommand(intent, flags, startId)
        // START_STICKY asks the system to recreate the service if it is killed. A recreated
        // service receives a null intent, which matches no action and returns START_NOT_STICKY
        // without requesting updates.
        if (intent?.action == "ACTION.STARTFOREGROUND_ACTION") {
            Log.i(logTag, "onStartCommand Received Start Foreground Intent ")
            if (googleApiClient?.isConnected == true) {
                requestLocationUpdates()
            } else {
                googleApiClient?.connect()
            }
            return START_STICKY
        }else if (intent?.action == "ACTION.RESTART_ACTION"){
            Log.i(logTag, "onStartCommand Received RESTART Intent ")
            if (googleApiClient?.isConnected == true) {
                Log.i(logTag, "onStartCommand Received RESTART Intent google is connected ")
                // When updates are registered, they are removed first and added again from the
                // success listener, so the new interval and priority replace the old ones.
                // Otherwise the request is rebuilt and registered directly.
                if (locationUpdatesActive) {
                    fusedLocationClient?.removeLocationUpdates(locationCallback)?.addOnSuccessListener {
                        restartLocationUpdates(this@LocationBackgroundService, it)
                    }
                } else {
                    configureLocationRequest()
                    requestLocationUpdates()
                }
                return START_STICKY
            } else {

                // Without a connection the restart does not reconnect; it removes any updates and
                // stops the service.
                val removeTask = fusedLocationClient?.removeLocationUpdates(locationCallback)
                if (removeTask != null) {
                    removeTask.addOnSuccessListener { it ->
                        onRemoveUpdatesSuccess(it)
                    }
                }

                googleApiClient?.disconnect()
                stopForeground(true)
                stopSelf()
            }
        } else if (intent?.action == "ACTION.STOPFOREGROUND_ACTION") {
            Log.i(logTag, "onStartCommand Received Stop Foreground Intent ")
            // The service disconnects and stops right away without waiting for the remove task.
            // The flag is cleared only if the removal succeeds.
            val removeTask = fusedLocationClient?.removeLocationUpdates(locationCallback)
            if (removeTask != null) {
                removeTask.addOnSuccessListener { it ->
                    onStopRemoveSuccess(it)
                }
            }

            googleApiClient?.disconnect()
            stopForeground(true)
            stopSelf()
        }

        // This is reached for STOP, for the not-connected RESTART path, and for unknown or null
        // intents.
        return START_NOT_STICKY
    }
}
