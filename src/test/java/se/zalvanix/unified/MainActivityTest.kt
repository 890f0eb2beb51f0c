/*
 * Robolectric tests for the permission and platform methods MainActivity answers on the
 * "plugins.flutter.io.methods/" channel. A test calls a method with call(), which idles the main
 * looper so the reply is ready. It then acts as the user, clicking the latest rationale dialog or
 * answering the system request through answer(). Results come from the reply value, the permission
 * request last recorded on the activity and the calls sent back to Dart. The last test runs
 * androidx.startup in its own sandbox to follow the process lifecycle into
 * AppApplication.background.
 */
package se.zalvanix.unified

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_CONTACTS
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.startup.InitializationProvider
import io.flutter.plugin.common.BinaryMessenger
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import se.diggi.unified.R

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Lazy, so the activity is built only when a test first uses it; the lifecycle test never
     * touches it and builds its own.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val messenger get() = activity.flutterEngine.dartExecutor.binaryMessenger

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Always passes null arguments; idling afterwards lets dialogs and replies posted to the main
     * thread appear before the reply is read.
     */
    private fun call(method: String): BinaryMessenger.Reply =
        messenger.dartCall("plugins.flutter.io.methods/", method, null).also { idle() }

    private fun sent() = messenger.sentToDart.map { it.method to it.arguments }

    private fun grant(vararg permissions: String) =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    private fun click(id: Int) {
        dialog().findViewById<View>(id).performClick()
        idle()
    }

    private fun lastRequest() = shadowOf(activity).lastRequestedPermission

    /**
     * Drains the activity's queue of starts for result, stopping at the first null, so each call
     * returns only intents started since the previous one.
     */
    private fun startedIntents() =
        generateSequence { shadowOf(activity).nextStartedActivityForResult }.map { it.intent }.toList()

    /** The user answers the system permission dialog; Android delivers it as the request's activity result. */
    private fun answer(vararg results: Int) {
        // Takes the most recent permission request intent; the drain also drops any earlier queued
        // starts.
        val request = startedIntents().last { it.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // results is matched to names by index, so it needs one entry per requested permission;
        // granted names are also granted on the application, so later checks agree with the
        // result.
        names.filterIndexed { i, _ -> results[i] == PERMISSION_GRANTED }.forEach { grant(it) }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
        idle()
    }

    @Test
    fun contactsPermission_dialogThenSystemRequestThenCallback() {
        // Without the permission the reply is false at once, and a rationale dialog comes before
        // any system request.
        assertEquals(false, call("platformMethodContactsPermissionRequest").value)
        assertTrue(dialog().isShowing)
        click(R.id.okButton)
        assertFalse(dialog().isShowing)
        // OK leads to the system request with code 501 for both contacts permissions, write first.
        assertEquals(501, lastRequest().requestCode)
        assertArrayEquals(arrayOf(WRITE_CONTACTS, READ_CONTACTS), lastRequest().requestedPermissions)

        answer(PERMISSION_GRANTED, PERMISSION_GRANTED)
        // Granting both sends a single callback with true, and a later call replies true directly.
        assertEquals(listOf("contactPermissionRequestCallback" to true), sent())
        assertEquals(true, call("platformMethodContactsPermissionRequest").value)
    }

    @Test
    fun contactsPermission_noThanksSendsNothingAndIsNotAskedAgain() {
        call("platformMethodContactsPermissionRequest")
        val first = dialog()
        click(R.id.noThanksButton)
        assertFalse(first.isShowing)

        // After no thanks, a later call still replies false but shows no new dialog, makes no
        // system request and sends nothing to Dart.
        assertEquals(false, call("platformMethodContactsPermissionRequest").value)
        assertSame(first, dialog())
        assertNull(lastRequest())
        assertTrue(sent().isEmpty())
    }

    @Test
    fun locationPermission_foregroundThenBackground() {
        assertEquals(false, call("platformMethodLocationPermissionRequest").value)
        val foreground = dialog()
        click(R.id.okButton)
        assertEquals(502, lastRequest().requestCode)
        assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), lastRequest().requestedPermissions)

        answer(PERMISSION_GRANTED, PERMISSION_GRANTED)
        // With only foreground location granted, the callback carries false and a second,
        // different dialog offers the background step.
        assertEquals(listOf("locationAlwaysCallback" to false), sent())
        assertNotSame(foreground, dialog())
        click(R.id.updateSettingsButton)
        // The background request reuses code 502, and granting it sends a second callback, now
        // true.
        assertEquals(502, lastRequest().requestCode)
        assertArrayEquals(arrayOf(ACCESS_BACKGROUND_LOCATION), lastRequest().requestedPermissions)

        answer(PERMISSION_GRANTED)
        assertEquals(listOf("locationAlwaysCallback" to false, "locationAlwaysCallback" to true), sent())
        assertEquals(true, call("platformMethodLocationPermissionRequest").value)
    }

    @Test
    fun locationPermission_refusalSendsFalse() {
        call("platformMethodLocationPermissionRequest")
        click(R.id.okButton)
        answer(PERMISSION_DENIED, PERMISSION_DENIED)
        assertEquals(listOf("locationAlwaysCallback" to false), sent())
    }

    @Test
    fun locationPermission_firstTimeFlagsClearOnlyOnConfirm() {
        call("platformMethodLocationPermissionRequest")
        val first = dialog()
        click(R.id.noThanksButton)
        assertNull(lastRequest())

        // "no thanks" keeps the flags: the foreground dialog again; its OK clears them
        call("platformMethodLocationPermissionRequest")
        assertNotSame(first, dialog())
        // The foreground dialog has no updateSettingsButton; the background dialog checked below
        // does.
        assertTrue(dialog().findViewById<View>(R.id.updateSettingsButton) == null)
        click(R.id.okButton)

        // foreground flags cleared, background flag still set: the background dialog
        call("platformMethodLocationPermissionRequest")
        assertTrue(dialog().findViewById<View>(R.id.updateSettingsButton) != null)
    }

    @Test
    fun hasLocationPermission_needsLocationAndBackground() {
        // Fine location alone is not enough: the reply turns true only once background location is
        // also granted.
        assertEquals(false, call("platformMethodHasLocationPermission").value)
        grant(ACCESS_FINE_LOCATION)
        assertEquals(false, call("platformMethodHasLocationPermission").value)
        grant(ACCESS_BACKGROUND_LOCATION)
        assertEquals(true, call("platformMethodHasLocationPermission").value)
    }

    @Test
    fun microphonePermission_requestedOnlyTheFirstTime() {
        assertEquals(false, call("platformMethodMicrophonePermission").value)
        val request = lastRequest()
        assertEquals(503, request.requestCode)
        assertArrayEquals(arrayOf(RECORD_AUDIO), request.requestedPermissions)

        // The second call makes no new request: the last recorded request is the same object as
        // before.
        assertEquals(false, call("platformMethodMicrophonePermission").value)
        assertSame(request, lastRequest())

        grant(RECORD_AUDIO)
        assertEquals(true, call("platformMethodMicrophonePermission").value)
    }

    @Test
    fun checkSoftphonePermissions_overlaySettingsAndMicrophone() {
        ShadowSettings.setCanDrawOverlays(false)
        call("platformMethodCheckSoftphonePermissions")
        // With overlays not allowed, exactly one overlay settings screen opens for this package's
        // package: URI, and the microphone is requested too.
        val overlay = startedIntents().single { it.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION }
        assertEquals("package:" + activity.packageName, overlay.dataString)
        assertArrayEquals(arrayOf(RECORD_AUDIO), lastRequest().requestedPermissions)

        ShadowSettings.setCanDrawOverlays(true)
        // Once overlays are allowed nothing is started; the earlier start was already drained, so
        // only new starts are counted.
        call("platformMethodCheckSoftphonePermissions")
        assertTrue(startedIntents().isEmpty())
    }

    @Test
    fun unknownMethod_notImplemented() {
        assertTrue(call("platformMethodUnknown").notImplemented)
    }

    // Its own sandbox: androidx.startup initializes ProcessLifecycleOwner once per class loader
    @Test
    @Config(instrumentedPackages = ["androidx.startup"])
    fun appApplication_backgroundFollowsProcessLifecycle() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "se.diggi.unified.androidx-startup")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertFalse(AppApplication.background)

        controller.pause().stop()
        // ProcessLifecycleOwner sends its stop event after a delay, so a second of looper time
        // passes before background is expected; resuming clears it without waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(AppApplication.background)

        controller.start().resume()
        assertFalse(AppApplication.background)
        // Ending destroyed and idled leaves no delayed lifecycle work pending.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}
