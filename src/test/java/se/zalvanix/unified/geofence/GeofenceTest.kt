/*
 * Robolectric tests for geofencing and background location. Geofences are added and removed over
 * the Flutter method channel or stored straight into the application's repository. The location
 * service is driven by its action intents. Work handed to JobScheduler runs by calling the job
 * service's onHandleWork with the same intent, after checking the job is pending; geofence events
 * enter through the GeofenceBroadcastReceiver broadcast. Results come from the repository, the
 * fused location requests on the LocationManager shadow, the started-service queue and the log,
 * and helpers idle the looper and sleep between checks.
 */
package se.zalvanix.unified.geofence

import android.Manifest.permission
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.core.app.JobIntentService
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import geofencing.GeofenceItem
import io.flutter.plugin.common.BinaryMessenger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import se.zalvanix.unified.AppApplication
import se.zalvanix.unified.MainActivity

@RunWith(RobolectricTestRunner::class)
class GeofenceTest {
    private val app = RuntimeEnvironment.getApplication() as AppApplication
    private val repo get() = app.repository
    private val lm = app.getSystemService(LocationManager::class.java)
    private val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    @Before
    fun newProcess() {
        // JobIntentService keeps its enqueuers (and their JobScheduler) per process: start afresh as a new process would
        (JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Up to 250 rounds of idle plus a 20 ms sleep, about five seconds; the final assert fails a
     * condition still false.
     */
    private fun until(done: () -> Boolean) {
        var i = 0
        while (!done() && i++ < 250) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(done())
    }

    /**
     * A fixed ten rounds, about 200 ms, for work with no condition to wait on.
     */
    private fun settle() = repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    /**
     * background = false grants only fine and coarse location.
     */
    private fun grant(background: Boolean = true) = shadowOf(app).grantPermissions(
        *listOfNotNull(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION,
            permission.ACCESS_BACKGROUND_LOCATION.takeIf { background }).toTypedArray())

    private fun dart(method: String, args: Map<String, Any>? = null): BinaryMessenger.Reply {
        // Each call builds a new MainActivity and uses its engine; settle then lets the reply and
        // any work it started finish.
        val messenger = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .flutterEngine.dartExecutor.binaryMessenger
        return messenger.dartCall("plugins.flutter.io.methods/", method, args).also { settle() }
    }

    /**
     * The geofence goes as a JSON string under geo; geo("1") gives id 1, profile p1, name Office1
     * and radius 100.
     */
    private fun geo(id: String) = mapOf("geo" to JSONObject(mapOf("id" to id, "lat" to 59.3, "lng" to 18.1,
        "radius" to 100, "profileId" to "p$id", "profileName" to "Office$id", "hexColor" to "#ff0000")).toString())

    private fun store(vararg ids: String) = ids.forEach {
        repo.add(GeofenceItem(it, LatLng(59.3, 18.1), 100.0, "p$it", "Office$it", "#ff0000"), {}, {})
        settle()
    }

    /** What JobScheduler does with enqueued work: runs it on the job service. */
    private fun runJob(jobId: Int, service: Class<out JobIntentService>, intent: Intent) {
        // A job with this id must already be pending; the protected onHandleWork is then invoked
        // by reflection on a freshly set-up service.
        assertNotNull(app.getSystemService(JobScheduler::class.java).getPendingJob(jobId))
        JobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
            .apply { isAccessible = true }.invoke(Robolectric.setupService(service), intent)
    }

    /** Play services' geofence event, through the receiver and its job. */
    private fun event(errorCode: Int, transition: Int, vararg ids: String) {
        assertTrue(GeofencingClient.sendEvent(app, errorCode, transition, *ids))
        settle()
        // The broadcast aimed at GeofenceBroadcastReceiver carries the event and is passed on
        // unchanged as the intent for job 573.
        val broadcast = shadowOf(app).broadcastIntents.last { it.component?.className == GeofenceBroadcastReceiver::class.java.name }
        runJob(573, GeofenceTransitionsJobIntentService::class.java, broadcast)
    }

    /** The next start of the location service (other services' starts are skipped). */
    private fun startedService(): Intent? = generateSequence { shadowOf(app).nextStartedService }
        .firstOrNull { it.component?.className == LocationBackgroundService::class.java.name }

    private fun awaitStart(): Intent {
        var intent: Intent? = null
        // The elvis keeps the first start found, so later polls drain nothing further.
        until { intent = intent ?: startedService(); intent != null }
        return intent!!
    }

    /**
     * The last request registered on the fused provider, or null when none is active.
     */
    private fun fusedRequest() = shadowOf(lm).getLocationRequests(LocationManager.FUSED_PROVIDER).lastOrNull()

    /**
     * Reusing a given controller lets a stop reach the same instance that was started; with null,
     * a new service is created.
     */
    private fun command(service: ServiceController<LocationBackgroundService>?, action: String) =
        (service ?: Robolectric.buildService(LocationBackgroundService::class.java).create())
            .withIntent(Intent(app, LocationBackgroundService::class.java).setAction(action)).startCommand(0, 1)
            .also { settle() }

    @Test
    fun addAndRemoveThroughChannel() {
        // Without location permission, adding fails and nothing is stored; with foreground
        // permission only, adds succeed.
        assertEquals(false, dart("platformMethodAddGeofence", geo("1")).value)
        assertTrue(repo.getGeofences().isEmpty())
        grant(background = false)
        assertEquals(true, dart("platformMethodAddGeofence", geo("1")).value)
        assertEquals(true, dart("platformMethodAddGeofence", geo("2")).value)
        assertEquals(listOf("Office1", "Office2"), repo.getGeofences().map { it.title })
        assertEquals(true, dart("platformMethodRemoveGeofence", mapOf("geoId" to "1")).value)
        assertEquals(listOf("2"), repo.getGeofences().map { it.id })
        // After removal, an event for id 1 is refused, while id 2 still delivers.
        assertFalse(GeofencingClient.sendEvent(app, 0, Geofence.GEOFENCE_TRANSITION_ENTER, "1"))
        assertTrue(GeofencingClient.sendEvent(app, 0, Geofence.GEOFENCE_TRANSITION_ENTER, "2"))
        // An unknown id and a missing geoId both reply false.
        assertEquals(false, dart("platformMethodRemoveGeofence", mapOf("geoId" to "9")).value)
        assertEquals(false, dart("platformMethodRemoveGeofence", emptyMap()).value)
    }

    @Test
    fun userLocationThroughChannel() {
        grant()
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 59.3; longitude = 18.1; time = 1000 })
        val messenger = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor.binaryMessenger
        messenger.dartCall("plugins.flutter.io.methods/", "platformMethodGetUserLocation", null)
        until { messenger.sentToDart.any { it.method == "userLocationCallback" } }
        assertEquals(mapOf("lat" to 59.3, "lng" to 18.1), messenger.sentToDart.last().arguments)
    }

    @Test
    fun locationServiceThroughChannel() {
        grant()
        dart("platformMethodStartGeofence")
        // With no stored geofence, starting geofencing starts no location service.
        assertNull(startedService())
        store("1")
        prefs.edit().putString("flutter.geofence_android_interval", "5").putString("flutter.geofence_android_priority", "high").commit()
        dart("platformMethodStartGeofence")
        val start = awaitStart()
        assertEquals("ACTION.STARTFOREGROUND_ACTION", start.action)
        val service = Robolectric.buildService(LocationBackgroundService::class.java, start).create().startCommand(0, 1)
        settle()
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        assertTrue(LocationBackgroundService.isLocationUpdating())
        // Interval 5 and high give 5 × 60,000 = 300,000 ms, a minimum update interval of half that
        // (150,000 ms) and quality 100.
        assertEquals(300000L, fusedRequest()!!.intervalMillis)
        assertEquals(150000L, fusedRequest()!!.minUpdateIntervalMillis)
        assertEquals(100, fusedRequest()!!.quality)
        // Clearing the log first means only lines from the simulated fix can match.
        ShadowLog.clear()
        shadowOf(lm).simulateLocation(Location(LocationManager.FUSED_PROVIDER).apply { latitude = 59.3; longitude = 18.1 })
        settle()
        assertTrue(ShadowLog.getLogsForTag("[ANDROIDLOCATION]").any { it.msg.contains("onLocationResult: Location[fused 59.3") })

        prefs.edit().putString("flutter.geofence_android_interval", "1").putString("flutter.geofence_android_priority", "low").commit()
        dart("platformMethodLocationTrackerUpdated")
        // A tracker update sends RESTART_ACTION to the same service as start id 2; interval 1
        // gives 60,000 ms and low gives 104.
        service.withIntent(awaitStart().also { assertEquals("ACTION.RESTART_ACTION", it.action) }).startCommand(0, 2)
        settle()
        assertEquals(60000L, fusedRequest()!!.intervalMillis)
        assertEquals(104, fusedRequest()!!.quality)

        dart("platformMethodStopGeofence")
        service.withIntent(awaitStart().also { assertEquals("ACTION.STOPFOREGROUND_ACTION", it.action) }).startCommand(0, 3)
        settle()
        // Stop makes the service stop itself and removes the fused request.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(LocationBackgroundService.isLocationUpdating())
        assertNull(fusedRequest())
    }

    @Test
    fun locationRequestRules() {
        grant()
        // priority to quality, interval in minutes to milliseconds; missing keys: balanced, 10 minutes
        for ((priority, interval, quality, millis) in listOf(listOf<Any?>("high", "2", 100, 120000L),
                listOf<Any?>("low", "3", 104, 180000L), listOf<Any?>("other", "1", 102, 60000L), listOf<Any?>(null, null, 102, 600000L))) {
            // putString with null removes the key, so the last row tests the defaults; stopping
            // after each row lets the next start build a new request.
            prefs.edit().putString("flutter.geofence_android_priority", priority as String?)
                .putString("flutter.geofence_android_interval", interval as String?).commit()
            val service = command(null, "ACTION.STARTFOREGROUND_ACTION")
            assertEquals(quality, fusedRequest()!!.quality)
            assertEquals(millis, fusedRequest()!!.intervalMillis)
            command(service, "ACTION.STOPFOREGROUND_ACTION")
        }
        // Priority none registers no request and leaves updates off.
        prefs.edit().putString("flutter.geofence_android_priority", "none").commit()
        command(null, "ACTION.STARTFOREGROUND_ACTION")
        assertNull(fusedRequest())
        assertFalse(LocationBackgroundService.isLocationUpdating())
    }

    @Test
    fun bootReAddsGeofencesAndStartsService() {
        grant()
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        app.sendBroadcast(boot)
        settle()
        // With nothing stored, the boot job still starts the location service and then stops it.
        runJob(574, GeofenceAddAllJobIntentService::class.java, boot)
        assertEquals("ACTION.STARTFOREGROUND_ACTION", startedService()!!.action)
        assertEquals("ACTION.STOPFOREGROUND_ACTION", startedService()!!.action)

        // A stored geofence without a position can't be registered: the job adds nothing.
        app.getSharedPreferences("GeofenceRepository", Context.MODE_PRIVATE).edit()
            .putString("geofences", """[{"id":"0","profileId":"p0","hexColor":"#ff0000"}]""").commit()
        runJob(574, GeofenceAddAllJobIntentService::class.java, boot)
        app.getSharedPreferences("GeofenceRepository", Context.MODE_PRIVATE).edit().clear().commit()

        store("1", "2")
        // A reboot loses the registrations; the repository keeps the geofences.
        LocationServices.getGeofencingClient(app).removeGeofences(listOf("1", "2"))
        app.sendBroadcast(boot)
        settle()
        runJob(574, GeofenceAddAllJobIntentService::class.java, boot)
        // With geofences stored there is a start and no following stop, and both ids deliver
        // events again.
        assertEquals("ACTION.STARTFOREGROUND_ACTION", startedService()!!.action)
        assertNull(startedService())
        assertTrue(GeofencingClient.sendEvent(app, 0, Geofence.GEOFENCE_TRANSITION_ENTER, "1"))
        assertTrue(GeofencingClient.sendEvent(app, 0, Geofence.GEOFENCE_TRANSITION_ENTER, "2"))
    }

    @Test
    fun transitionsMarkGeofencesActive() {
        grant()
        store("1", "2")
        event(0, Geofence.GEOFENCE_TRANSITION_ENTER, "1")
        // Entering 1 marks only it active; exiting 1 and entering 2 moves the flag.
        assertEquals(listOf(true, false), repo.getGeofences().map { it.active })
        event(0, Geofence.GEOFENCE_TRANSITION_EXIT, "1")
        event(0, Geofence.GEOFENCE_TRANSITION_ENTER, "2")
        assertEquals(listOf(false, true), repo.getGeofences().map { it.active })
        // An error event with no ids and transition -1 changes no flags and logs 1000, the value
        // of GEOFENCE_NOT_AVAILABLE, under GeofenceErrorHandler.
        event(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE, -1)
        assertEquals(listOf(false, true), repo.getGeofences().map { it.active })
        assertTrue(ShadowLog.getLogsForTag("GeofenceErrorHandler").any { it.msg.contains("1000") })
    }
}
