/*
 * Creates the app's notification channels, then builds notifications and posts them on those
 * channels. On API 26 and later, constructing an instance registers five channels (chat, call,
 * missed call, profile and voicemail), named with titles read from string resources. Callers get a
 * Notification.Builder from buildNotification, passing one of the companion channel ids, and post
 * it with show, which returns the helper for chaining.
 */
package app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build

import androidx.annotation.RequiresApi

import se.diggi.unified.R

/**
 * The wrapped context is the base for getString and getSystemService below, and it is also passed
 * to Notification.Builder.
 */
class NotificationHelper(private val context: Context) : ContextWrapper(context) {

    companion object {
        /**
         * Channels are registered under these ids, and buildNotification's channelId must match
         * one of them on API 26 and later. Changing an id registers a new channel and leaves the
         * old one in place.
         */
        const val chatChannelId: String = "se.zalvanix.weblinkunified.chat_channel"
        const val callChannelId: String = "se.zalvanix.weblinkunified.call_channel"
        const val missedCallChannelId: String = "se.zalvanix.weblinkunified.missed_call_channel"
        const val profileChannelId: String = "se.zalvanix.weblinkunified.profile_channel"
        const val voicemailChannelId: String = "se.zalvanix.weblinkunified.voicemail_channel"
    }

    private val notificationManager: NotificationManager = getSystemService(
            Context.NOTIFICATION_SERVICE
    ) as NotificationManager

    /**
     * These titles are read during construction and also serve as the user-visible channel names.
     */
    private val chatTitle = getString(R.string.notification_action_new_chat_message_title);
    private val callTitle = getString(R.string.notification_action_incoming_call_title)
    private val missedCallTitle = getString(R.string.notification_action_missed_call_title)
    private val profileTitle = getString(R.string.notification_action_profile_changed_title)
    private val voicemailTitle = getString(R.string.notification_action_new_voicemail_title)

    /**
     * Property initializers and init blocks run in declaration order, so this block must stay
     * below the title fields that createChannels reads.
     */
    init {
        if (isAndroid8OrLater())
            createChannels()

    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createChannels() {
        // Every channel plays the device's default notification sound.
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        var channels = mutableListOf<NotificationChannel>()

        // Chat notification channel
        val chatNotificationChannel = NotificationChannel(chatChannelId, chatTitle, NotificationManager.IMPORTANCE_HIGH)

        chatNotificationChannel.enableLights(true)
        chatNotificationChannel.lightColor = Color.BLUE
        chatNotificationChannel.setShowBadge(true)
        chatNotificationChannel.setSound(defaultSoundUri, null)
        chatNotificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        channels.add(chatNotificationChannel)

        // Call notification channel
        val callNotificationChannel = NotificationChannel(callChannelId, callTitle, NotificationManager.IMPORTANCE_HIGH)

        callNotificationChannel.enableLights(true)
        callNotificationChannel.lightColor = Color.BLUE
        callNotificationChannel.setShowBadge(true)
        callNotificationChannel.setSound(defaultSoundUri, null)
        callNotificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        channels.add(callNotificationChannel)

        // Missed call notification channel
        val missedCallNotificationChannel = NotificationChannel(missedCallChannelId, missedCallTitle, NotificationManager.IMPORTANCE_HIGH)

        missedCallNotificationChannel.enableLights(true)
        missedCallNotificationChannel.lightColor = Color.BLUE
        missedCallNotificationChannel.setShowBadge(true)
        missedCallNotificationChannel.setSound(defaultSoundUri, null)
        missedCallNotificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        channels.add(missedCallNotificationChannel)

        // Profile notification channel
        val profileNotificationChannel = NotificationChannel(profileChannelId, profileTitle, NotificationManager.IMPORTANCE_DEFAULT)

        // Profile is the only channel with default importance and a green light; all the others
        // use high importance and blue.
        profileNotificationChannel.enableLights(true)
        profileNotificationChannel.lightColor = Color.GREEN
        profileNotificationChannel.setShowBadge(true)
        profileNotificationChannel.setSound(defaultSoundUri, null)
        profileNotificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        channels.add(profileNotificationChannel)

        // Voicemail notification channel
        val voicemailNotificationChannel = NotificationChannel(voicemailChannelId, voicemailTitle, NotificationManager.IMPORTANCE_HIGH)

        voicemailNotificationChannel.enableLights(true)
        voicemailNotificationChannel.lightColor = Color.BLUE
        voicemailNotificationChannel.setShowBadge(true)
        voicemailNotificationChannel.setSound(defaultSoundUri, null)
        voicemailNotificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        channels.add(voicemailNotificationChannel);

        // Once a channel exists, creating it again with the same id does not change its
        // importance, sound or lights. Edits above therefore reach only users who never had the
        // channel.
        notificationManager.createNotificationChannels(channels)
    }

    fun buildNotification(title: String, body: String, intent: PendingIntent? = null, channelId: String,
                          icon: Int, autoCancel: Boolean = false): Notification.Builder {
        val builder =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // API 26 and later requires a channel. The older constructor takes none, so
                    // channelId is ignored below API 26.
                    Notification.Builder(context, channelId)
                } else {
                    Notification.Builder(context)
                }

        builder.setSmallIcon(icon)
        builder.setColor(Color.WHITE)
        if (intent != null)
            builder.setContentIntent(intent)

        // Auto-cancelled notifications also time out after 20 seconds
        if (autoCancel && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // setTimeoutAfter needs API 26, so below it autoCancel has no effect and the else
            // branch runs. In this branch the notification is also dismissed on tap and is not
            // ongoing.
            builder.setContentTitle(title).setContentText(body).setStyle(
                    Notification.BigTextStyle().bigText(body)
            ).setAutoCancel(true).setOngoing(false).setTimeoutAfter(20000)
        } else {
            // BigTextStyle shows the full body when the notification is expanded, while
            // setContentText shows it as one collapsed line.
            builder.setContentTitle(title)
                    .setContentText(body).setStyle(
                            Notification.BigTextStyle().bigText(body)
                    )
        }

        return builder
    }

    fun show(builder: Notification.Builder, notificationId: Int): NotificationHelper {
        // Posting with an id that is already shown replaces that notification.
        notificationManager.notify(notificationId, builder.build())
        return this
    }
}
