/*
 * Robolectric tests that start MainActivity, hand the service intents it sends to SipService by
 * hand, and call the Flutter method channel as Dart would. Results are checked through what
 * Network.sent recorded and what the app sent back to Dart. Work on other threads is awaited with
 * waitFor or settle, which poll while idling the main looper. setUp and tearDown reset
 * SipSettings, the process lifecycle, Network.sent and the preferences that enable pjsip with a
 * UDP account and the "any" connection method.
 */
package org.pjsip.pjsip

import android.Manifest
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.VibratorManager
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import app.service.SipSettings
import io.flutter.plugin.common.BinaryMessenger
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.pjsip.pjsip.call.view.CallActivity
import org.pjsip.pjsua2.Endpoint
import org.pjsip.pjsua2.Network
import org.pjsip.pjsua2.pjsua_state
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import se.zalvanix.unified.MainActivity
import java.time.Duration

/** The SIP jobs as the Dart side runs them through MainActivity's channel, with the pjsua2 stand-in as network. */
@RunWith(RobolectricTestRunner::class)
class SipServiceTest {
    private val channel = "plugins.flutter.io.methods/"
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    /**
     * Some tests mutate this object, removing the id or blanking the password. That affects only
     * the current test, since JUnit creates a new test instance per method.
     */
    private val account = JSONObject(
        """{"pbx_account_id":"1","hostname":"pbx.example","port":"5060","username":"100","password":"pw","srtp":"no","transport":"UDP"}"""
    )
    private val accountUri = "sip:100@pbx.example"
    private var controller: ServiceController<SipService>? = null
    /**
     * Keeps rising across all intents delivered within one test.
     */
    private var startId = 0
    private lateinit var messenger: BinaryMessenger
    /**
     * Throws until deliverNext has built the service controller.
     */
    private val service get() = controller!!.get()
    private val processLifecycle get() = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry

    @Before
    fun setUp() {
        // Clearing the singleton keeps one test's settings out of the next.
        SipSettings.setInstance(null)
        Settings.System.putInt(app.contentResolver, "vibrate_when_ringing", 0)
        Network.sent.clear()
        // RESUMED makes the process count as foreground; the background test lowers it to CREATED.
        processLifecycle.currentState = Lifecycle.State.RESUMED
        prefs.edit().putBoolean("flutter.use_pj_sip", true).putString("flutter.sip_account_data", account.toString())
            .putString("flutter.sip_connection_method", "any").commit()
    }

    @After
    fun tearDown() {
        controller?.destroy()
        SipSettings.setInstance(null)
        processLifecycle.currentState = Lifecycle.State.RESUMED
    }

    @Test
    fun startAndStatusRegisterTheAccount() {
        startApp()
        // The first status reported is 0. The first REGISTER goes over UDP6 with a 10-second
        // expiry.
        assertEquals(0, statuses().first())
        assertTrue(Network.sent.contains("REGISTER $accountUri;transport=UDP PJSIP_TRANSPORT_UDP6 expires=10"))

        // Starting again with the same account registers again, giving a second status 1. Asking
        // for the status reports a third 1.
        messenger.dartCall(channel, "platformMethodStartSip", mapOf("sip" to account.toString()))
        deliverNext()
        waitFor("re-registration") { statuses().count { it == 1 } == 2 }
        messenger.dartCall(channel, "platformMethodSipAccountStatus", null)
        deliverNext()
        waitFor("status") { statuses().count { it == 1 } == 3 }
    }

    @Test
    fun startSipNeedsTheSettingAndAnAccountId() {
        // Two starts that must both be refused: one with the setting off, one with it on but no
        // pbx_account_id.
        prefs.edit().putBoolean("flutter.use_pj_sip", false).commit()
        messenger = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor.binaryMessenger
        messenger.dartCall(channel, "platformMethodStartSip", mapOf("sip" to account.toString()))
        prefs.edit().putBoolean("flutter.use_pj_sip", true).commit()
        account.remove("pbx_account_id")
        messenger.dartCall(channel, "platformMethodStartSip", mapOf("sip" to account.toString()))
        settle()
        // settle gives a late service start time to appear before asserting that none happened.
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun refusedRegistrationRetriesOnTheOtherTransportThenStops() {
        // An empty password gets registration refused. Tries alternate UDP6, UDP, UDP6, and four 0
        // statuses precede the final -1 once the service stops itself.
        prefs.edit().putString("flutter.sip_account_data", account.put("password", "").toString()).commit()
        startApp(registered = false)
        waitFor("stop") { shadowOf(service).isStoppedBySelf && statuses().lastOrNull() == -1 }
        // The third space-separated word of each REGISTER line is the transport.
        val transports = Network.sent.filter { it.startsWith("REGISTER") }.map { it.split(" ")[2] }
        assertEquals(listOf("PJSIP_TRANSPORT_UDP6", "PJSIP_TRANSPORT_UDP", "PJSIP_TRANSPORT_UDP6"), transports)
        assertEquals(listOf(0, 0, 0, 0, -1), statuses())
    }

    @Test
    fun makeSipCallNeedsTheMicrophoneAndOpensTheCallScreen() {
        startApp()
        val args = mapOf("number" to "200", "displayName" to "Bob")
        // Without RECORD_AUDIO the call is refused and no service intent is sent.
        messenger.dartCall(channel, "platformMethodMakeSipCall", args)
        settle()
        assertNull(shadowOf(app).peekNextStartedService())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        messenger.dartCall(channel, "platformMethodMakeSipCall", args)
        deliverNext()
        waitFor("call screen") { callScreenStarted() }
        assertEquals(1, service.getCalls()?.size)
        val call = service.getCalls()!![0]
        // The dialled number becomes a SIP URI on the account's host with transport=udp.
        assertEquals("sip:200@pbx.example;transport=udp", call.info.remoteUri)
        assertEquals("Bob", call.displayInfo?.name)
        assertNotNull(shadowOf(service).lastForegroundNotification)
    }

    @Test
    fun incomingInviteRingsKeepsItsHeadersAndAFifthCallIsBusy() {
        Settings.System.putInt(app.contentResolver, "vibrate_when_ringing", 1)
        startApp()
        // Four calls from 201 to 204. Their header values must lose spaces and tabs, so "ch 1"
        // becomes "ch1" and "\tab cd 1 " becomes "abcd1". Each call is answered 180 Ringing.
        val ids = (1..4).map { Network.incomingCall(accountUri, "\"Alice\" <sip:20$it@pbx.example>", "X-ChannelID: ch $it", "X-GUID: \tab cd $it ") }
        waitFor("four calls") { service.getCalls()?.size == 4 }
        assertTrue(ids.all { Network.sent.contains("180 call $it") })
        val first = service.getCall(ids[0])!!
        assertEquals("ch1", first.channelId)
        assertEquals("abcd1", first.guid)
        assertEquals("Alice", first.displayInfo?.name)
        assertEquals("201", first.displayInfo?.number)
        // vibrate_when_ringing is 1 in this test, so ringing runs the default vibrator.
        assertTrue(shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator).isVibrating)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(callScreenStarted())

        // With four calls held, a fifth is answered 486 and never enters the service's call list.
        val fifth = Network.incomingCall(accountUri, "<sip:205@pbx.example>", "X-ChannelID: c5", "X-GUID: g5")
        waitFor("busy") { Network.sent.contains("486 call $fifth") && service.getCall(fifth) == null }
        assertEquals(4, service.getCalls()?.size)
    }

    @Test
    fun toggleSpeakerReportsAndStopSipHangsUpTheCalls() {
        startApp()
        messenger.dartCall(channel, "platformMethodToggleSpeaker", null)
        deliverNext()
        // Exactly one speakerCallback with the argument true must reach Dart.
        waitFor("speaker") { fromDart("speakerCallback") == listOf(true) }
        assertTrue(app.getSystemService(AudioManager::class.java).isSpeakerphoneOn)

        // A device without the "vibrate when ringing" setting still rings and shows the call screen.
        Settings.System.putString(app.contentResolver, "vibrate_when_ringing", null)
        val id = Network.incomingCall(accountUri, "<sip:201@pbx.example>")
        waitFor("call screen") { service.getCalls()?.size == 1 && callScreenStarted() }
        // StopSip hangs up with BYE but leaves the service running and the library in RUNNING
        // state.
        messenger.dartCall(channel, "platformMethodStopSip", null)
        deliverNext()
        waitFor("hang-up") { service.getCalls()?.isEmpty() == true }
        assertTrue(Network.sent.contains("BYE call $id"))
        assertFalse(shadowOf(service).isStoppedBySelf)
        assertEquals(pjsua_state.PJSUA_STATE_RUNNING, Endpoint.instance().libGetState())
    }

    @Test
    fun leavingWifiStopsAWifiOnlyStackAndWifiRegistersAgain() {
        // On cellular with the "wifi" method, the service stops itself without any REGISTER. Wi-Fi
        // registers. Leaving Wi-Fi removes the endpoint and reports -1, and Wi-Fi again creates a
        // new endpoint and registers.
        prefs.edit().putString("flutter.sip_connection_method", "wifi").commit()
        setNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
        startApp(registered = false)
        waitFor("stop") { shadowOf(service).isStoppedBySelf }
        settle()
        assertTrue(Network.sent.none { it.startsWith("REGISTER") })
        setNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        waitFor("registered on wifi") { statuses().lastOrNull() == 1 }
        setNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
        waitFor("stack stopped") { Endpoint.instance() == null && statuses().last() == -1 }
        setNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        waitFor("registered again") { Endpoint.instance() != null && statuses().last() == 1 }
    }

    @Test
    fun lastCallEndingInTheBackgroundStopsTheServiceAfterItsDelay() {
        startApp()
        Network.incomingCall(accountUri, "<sip:201@pbx.example>")
        waitFor("call") { service.getCalls()?.size == 1 }
        // CREATED puts the process in the background, so the last call ending leads to a delayed
        // stop.
        processLifecycle.currentState = Lifecycle.State.CREATED
        Network.remoteHangup(service.getCalls()!![0])
        waitFor("call ended") { service.getCalls()?.isEmpty() == true }
        // The service must still run after 4 seconds of looper time and stop by 6, so the stop
        // delay lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        settle()
        assertFalse(shadowOf(service).isStoppedBySelf)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor("stop") { shadowOf(service).isStoppedBySelf }
    }

    /** The launcher activity starts; its onResume starts SIP with the stored account. */
    private fun startApp(registered: Boolean = true) {
        messenger = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor.binaryMessenger
        deliverNext()
        if (registered) waitFor("registration") { statuses().lastOrNull() == 1 }
    }

    /** Android's part: the intents the app sent to SipService reach its onStartCommand. */
    private fun deliverNext() {
        // Waits for the first start request. It then delivers every queued intent in order: the
        // first creates the service, and later ones reuse the same controller, as a running
        // service would receive them.
        waitFor("service intent") { shadowOf(app).peekNextStartedService() != null }
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: return
            val started = controller ?: Robolectric.buildService(SipService::class.java, intent).create()
            controller = started
            started.withIntent(intent).startCommand(0, ++startId)
        }
    }

    private fun setNetwork(transport: Int) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Gives the active network a single transport. The CONNECTIVITY_ACTION broadcast lets its
        // receivers see the change.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    private fun fromDart(method: String): List<Any?> =
        synchronized(messenger.sentToDart) { messenger.sentToDart.filter { it.method == method }.map { it.arguments } }

    private fun statuses() = fromDart("sipRegStatusCallback").map { it as Int }

    private fun callScreenStarted() =
        generateSequence { shadowOf(app).nextStartedActivity }.any { it.component?.className == CallActivity::class.java.name }

    private fun settle() {
        // About 300 ms of idling and sleeping, for work that has no condition to wait on.
        repeat(15) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun waitFor(what: String, done: () -> Boolean) {
        // Polls up to 250 times 20 ms, about 5 s, idling the main looper before each check so
        // posted work runs.
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }
}
