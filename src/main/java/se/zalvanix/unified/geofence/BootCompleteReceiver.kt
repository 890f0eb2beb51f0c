package se.zalvanix.unified.geofence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import app.service.hasBackgroundLocationPermission

/**
 * After a system reboot, all geofences are lost. Receives
 * a BOOT_COMPLETE broadcast on system boot and re adds the
 * geofences registered earlier.
 */
class BootCompleteReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Geofences do not survive a reboot, so they are re-added here. Without background
        // location permission, neither the geofences nor the service are restored.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            if (context.hasBackgroundLocationPermission())
            {
                GeofenceAddAllJobIntentService.enqueueWork(context, intent)
                val serviceIntent =
                    Intent(context, LocationBackgroundService::class.java)
                serviceIntent.action = "ACTION.STARTFOREGROUND_ACTION"
                // Android 8+ blocks a plain startService from the background.
                // startForegroundService obliges the service to call startForeground, which its
                // onCreate does.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent)
                } else {
                    context.startService(serviceIntent)
                }
            }
        }
    }
}
