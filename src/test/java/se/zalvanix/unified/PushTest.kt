/*
 * Robolectric tests for push handling. Each push starts UnifiedFirebaseMessagingService with the
 * message data as intent extras. The test then reads back the notification the NotificationManager
 * shadow holds under an expected id, or the service the app started. Checks of the notification
 * channels and of the Firebase token callback over the Flutter method channel complete the set.
 */
package se.zalvanix.unified

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import app.service.NotificationHelper
import app.service.SipSettings
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.diggi.unified.R

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Clears the held SipSettings instance before every test, so no instance is carried over from
     * another test.
     */
    @Before
    fun forgetSettings() = SipSettings.setInstance(null)

    /** A push as FCM delivers it: the service started with the message data as extras. */
    private fun push(vararg data: Pair<String, String>) {
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, UnifiedFirebaseMessagingService::class.java)
        data.forEach { intent.putExtra(it.first, it.second) }
        // Each push builds a new service and runs one start command.
        Robolectric.buildService(UnifiedFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
    }

    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private fun title(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    @Test
    fun channels() {
        NotificationHelper(app)
        // Creating the helper registers all five channels; each id is the prefix, the kind and
        // _channel, so call gives se.zalvanix.weblinkunified.call_channel.
        assertEquals(setOf("chat", "call", "missed_call", "profile", "voicemail").map { "se.zalvanix.weblinkunified.${it}_channel" }.toSet(),
            notifications.notificationChannels.map { (it as android.app.NotificationChannel).id }.toSet())
    }

    @Test
    fun incomingCall() {
        push("action" to "incomingcall", "remote_name" to "Alice")
        val n = notifications.getNotification(106)
        assertEquals("se.zalvanix.weblinkunified.call_channel", n.channelId)
        assertEquals(app.getString(R.string.notification_action_incoming_call_title), title(n))
        assertEquals("Alice", text(n))
        assertTrue(n.flags and Notification.FLAG_AUTO_CANCEL != 0)
        // The action matches regardless of case; with remote_name Unknown the number is shown
        // instead, replacing the notification under the same id, 106.
        push("action" to "IncomingCall", "remote_name" to "Unknown", "remote_number" to "0701234")
        assertEquals("0701234", text(notifications.getNotification(106)))
    }

    @Test
    fun missedCallAndVoicemail() {
        push("action" to "missed", "body" to "Bob called")
        assertEquals("se.zalvanix.weblinkunified.missed_call_channel", notifications.getNotification(108).channelId)
        assertEquals("Bob called", text(notifications.getNotification(108)))
        push("action" to "messagewaiting", "callerid" to "\"Reception\" <1234>")
        // The caller id "Reception" <1234> is shown as the name followed by the number in
        // parentheses, under id 107.
        assertEquals("Reception (1234)", text(notifications.getNotification(107)))
    }

    @Test
    fun profileKinds() {
        push("action" to "profilechanged", "name" to "Work")
        // A profile change carrying only a name posts no notification.
        assertNull(notifications.getNotification(104))
        val forced = app.getString(R.string.profile_notification_type_forced)
        val calendar = app.getString(R.string.profile_notification_type_calendar)
        val override = app.getString(R.string.profile_notification_type_override)
        val default = app.getString(R.string.profile_notification_type_default)
        // Expected precedence: a forced id beats a default one, a schedule id beats an override,
        // and with only a default id the type extra picks override, otherwise default.
        for ((keys, kind) in listOf(
            listOf("force_pbx_profile_id", "default_pbx_profile_id") to forced,
            listOf("schedule_pbx_profile_id", "override_default_pbx_profile_id") to calendar,
            listOf("override_default_pbx_profile_id") to override,
            listOf("default_pbx_profile_id", "type=default") to default,
            listOf("default_pbx_profile_id", "type=override") to override,
            listOf("default_pbx_profile_id", "type=none") to default,
            listOf("default_pbx_profile_id") to default)) {
            // Each key is sent with the value 5, and a "type=x" entry becomes a type extra of x;
            // the row default_pbx_profile_id plus type=override expects the override label.
            push("action" to "profilechanged", "name" to "Work",
                *keys.map { if (it.startsWith("type=")) "type" to it.substring(5) else it to "5" }.toTypedArray())
            assertEquals("Work • $kind", text(notifications.getNotification(104)))
        }
    }

    @Test
    fun chatMessage() {
        push("action" to "chatmessagecreate", "name" to "Ann", "pbx_user_id" to "7",
            "pbx_chat_room_id" to "r1", "id" to "m1", "message" to "Hi")
        val n = notifications.getNotification(112)
        assertEquals("Ann" to "Hi", title(n) to text(n))
        assertEquals("se.zalvanix.weblinkunified.chat_channel", n.channelId)
        val opens = shadowOf(n.contentIntent).savedIntent
        // The push's id arrives as the pbx_message_id extra of the intent the notification opens.
        assertEquals("r1" to "m1", opens.getStringExtra("pbx_chat_room_id") to opens.getStringExtra("pbx_message_id"))
    }

    @Test
    fun voipStartsSipWhenEnabled() {
        val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("flutter.use_pj_sip", false).commit()
        push("action" to "voip")
        push("name" to "no action")
        // With use_pj_sip false, a voip push starts no service, a push without an action does
        // nothing either, and neither posts a notification.
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(notifications.allNotifications.isEmpty())
        prefs.edit().putBoolean("flutter.use_pj_sip", true).commit()
        push("action" to "voip")
        assertEquals("org.pjsip.pjsip.SipService", shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun tokenThroughChannel() {
        val messenger = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor.binaryMessenger
        messenger.dartCall("plugins.flutter.io.methods/", "platformMethodPushNotificationRequest", null)
        var i = 0
        // Polls up to 250 rounds of 20 ms, about five seconds, for the callback; it must carry the
        // token FirebaseMessaging reports.
        while (messenger.sentToDart.none { it.method == "firebaseTokenRequestCallback" } && i++ < 250) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        assertEquals(FirebaseMessaging.getInstance().token.result, messenger.sentToDart.last { it.method == "firebaseTokenRequestCallback" }.arguments)
    }
}
