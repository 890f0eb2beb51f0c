/*
 * Receives Firebase Cloud Messaging data messages and, based on the lowercased "action" key,
 * either shows a local notification or starts the SIP service. onCreate creates the
 * NotificationHelper that every show method uses, so those methods depend on it having run first.
 * Each notification opens MainActivity with a "NotificationSelected" extra. Each kind has a fixed
 * notification id and PendingIntent request code, so a newer notification of the same kind
 * replaces the older one. Chat is the exception: its id also adds the sender's PBX user id.
 */
package se.zalvanix.unified

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.util.Locale

import app.sip.SipServiceController

import app.service.NotificationHelper
import app.service.SipSettings
import app.service.isAndroid5OrLater

import se.diggi.unified.R

class UnifiedFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Assigned in onCreate; because it is lateinit, reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var notificationHelper: NotificationHelper
    private val logTag = "UnifiedFirebaseToken"


    /**
     * Starts the SIP service only when the stored SipSettings report isPjSipEnabled; the message
     * data is not read at all.
     */
    private fun handleVoip(){
        if(SipSettings.getOrCreate(this).isPjSipEnabled())
            SipServiceController.startService(this)
    }


    /**
     * Builds a chat notification whose title is the sender name, or the unknown string if there is
     * none. The room and message ids are added as extras only when present. The notification id is
     * 105 plus pbx_user_id, so user 12 gives 117 and each sender keeps a separate notification; a
     * missing user id gives 105. A non-numeric pbx_user_id makes toInt throw, and getValue throws
     * if "message" is absent.
     */
    private fun showChatMessageNotification(data:Map<String, String>){
        val notificationIntent = Intent(this, MainActivity::class.java)
        notificationIntent.putExtra("NotificationSelected", 105)
        val unknown = getString(R.string.unknown)
        val from = if(data.containsKey("name")) data.getValue("name").toString() else unknown
        val pbxUserId = if(data.containsKey("pbx_user_id")) data.getValue("pbx_user_id").toInt() else 0
        if(data.containsKey("pbx_chat_room_id")){
            notificationIntent.putExtra("pbx_chat_room_id", data.getValue("pbx_chat_room_id"))
        }
        if(data.containsKey("id")){
            notificationIntent.putExtra("pbx_message_id", data.getValue("id"))
        }
        var message = data.getValue("message")
        // Request code 3 keeps this PendingIntent separate from the other kinds, which use 2, 4, 5
        // and 6. FLAG_UPDATE_CURRENT replaces the extras of an existing match. Android 12 (S) and
        // later require the mutability to be stated, hence FLAG_IMMUTABLE there.
        val contentIntent = PendingIntent.getActivity(this, 3,
            notificationIntent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)  PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT)
        val channelId = NotificationHelper.chatChannelId
        val notificationBuilder = notificationHelper.buildNotification(
            from,
            message,
            contentIntent,
            channelId,
            if (isAndroid5OrLater()) R.drawable.ic_chat_black_24dp else R.drawable.ic_png_chat
        )
        notificationHelper.show(notificationBuilder, 105 + pbxUserId)
    }

    /**
     * Chooses the caller text in order: remote_name, unless it is missing or contains "unknown" in
     * any case; then remote_number; then the unknown string. For example, remote_name "Unknown
     * caller" with remote_number "1234" shows "1234". Here the title is the fixed incoming-call
     * text and the caller is the body, the reverse of chat.
     */
    private fun showIncomingCallNotification(data:Map<String, String>) {
        val notificationIntent = Intent(this, MainActivity::class.java)
        notificationIntent.putExtra("NotificationSelected", 106)

        val incoming = if (data.containsKey("remote_name") && !data.getValue("remote_name").contains("unknown", true)) {
            data.getValue("remote_name")
        } else {
            if(!data.containsKey("remote_number")) getString(R.string.unknown) else data.getValue("remote_number")
        }

        val message = getString(R.string.notification_action_incoming_call_title)
        val contentIntent = PendingIntent.getActivity(this, 4, notificationIntent,if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)  PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT)
        val channelId = NotificationHelper.callChannelId
        val notificationBuilder = notificationHelper.buildNotification(
            message,
            incoming,
            contentIntent,
            channelId,
            if (isAndroid5OrLater()) R.drawable.ic_local_phone_black_24dp else R.drawable.ic_png_phone,
            true
        )
        // Because the id is fixed at 106, a second incoming call replaces the first notification
        // instead of stacking.
        notificationHelper.show(notificationBuilder, 106)
    }

    /**
     * Uses the "body" field as the notification text. The unknown fallback applies only when the
     * map is empty; a non-empty map without "body" makes getValue throw.
     */
    private fun showMissedCallNotification(data:Map<String, String>){
        Log.i(logTag, " handleMissedCallNotification - data: $data")

        val notificationIntent = Intent(this, MainActivity::class.java)
        notificationIntent.putExtra("NotificationSelected", 108)
        val body = if(data.isNotEmpty()) data.getValue("body") else getString(R.string.unknown)
        val message = getString(R.string.notification_action_missed_call_title)
        val contentIntent = PendingIntent.getActivity(this, 6, notificationIntent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)  PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT)
        val channelId = NotificationHelper.missedCallChannelId
        val notificationBuilder = notificationHelper.buildNotification(
            message,
            body,
            contentIntent,
            channelId,
            R.drawable.ic_phone_missed_24
        )
        notificationHelper.show(notificationBuilder, 108)
    }

    /**
     * Picks the profile kind from the first key present, in this order: forced, scheduled,
     * override, default. It then builds "name • kind label". Under default_pbx_profile_id, type
     * "override" gets the override label, while any other type, or no type, gets the default
     * label. For example, {default_pbx_profile_id, type "override", name "Office"} gives "Office •
     * " plus the override label. If none of these keys is present, value stays empty and nothing
     * is shown.
     */
    private fun showProfileChangedNotification(data: Map<String, String>){
        val profileIntent = Intent(this, MainActivity::class.java)
        profileIntent.putExtra("NotificationSelected", 104)
        val contentIntent = PendingIntent.getActivity(this,
            2,
            profileIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)  PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
        )
        val profile: String?
        val type: CharSequence
        var value = ""
        when {
            data.containsKey("force_pbx_profile_id") -> {
                profile = data.getValue("force_pbx_profile_id")
                val profileName = if(data.containsKey("name")) data.getValue("name") else getString(R.string.unknown)
                value = "$profileName • " + getString(R.string.profile_notification_type_forced)
            }
            data.containsKey("schedule_pbx_profile_id") -> { //PROFILE_SCHEDULE
                profile = data.getValue("schedule_pbx_profile_id")
                val profileName = if(data.containsKey("name")) data.getValue("name") else getString(R.string.unknown)
                value = "$profileName • " + getString(R.string.profile_notification_type_calendar)
            }
            data.containsKey("override_default_pbx_profile_id") -> { //PROFILE_OVERRIDE
                profile = data.getValue("override_default_pbx_profile_id")
                val profileName = if(data.containsKey("name")) data.getValue("name") else getString(R.string.unknown)
                value = "$profileName • " + getString(R.string.profile_notification_type_override)
            }
            data.containsKey("default_pbx_profile_id") -> {
                if(data.containsKey("type")){
                    type = data.getValue("type")

                    if(type == "default") {//PROFILE_DEFAULT
                        profile = data.getValue("default_pbx_profile_id")
                        val profileName =
                            if (data.containsKey("name")) data.getValue("name") else getString(R.string.unknown)
                            value = "$profileName • " + getString(R.string.profile_notification_type_default)
                    }else {
                        profile = data.getValue("default_pbx_profile_id")
                        val profileName =
                            if (data.containsKey("name")) data.getValue("name") else getString(R.string.unknown)
                        value = if (type == "override") {
                            "$profileName • " + getString(R.string.profile_notification_type_override)
                        } else {
                            "$profileName • " + getString(R.string.profile_notification_type_default)
                        }
                    }
                }
                else{
                    //PROFILE_DEFAULT
                    profile = data.getValue("default_pbx_profile_id")
                    val profileName =
                        if (data.containsKey("name")) data.getValue("name") else getString(R.string.unknown)
                    value = "$profileName • " + getString(R.string.profile_notification_type_default)
                }
            }
            else -> {
                profile = null
            }
        }
        if(value.isNotEmpty()){
            val message = getString(R.string.notification_action_profile_changed_title)
            val channelId = NotificationHelper.profileChannelId
            val notificationBuilder = notificationHelper.buildNotification(
                message,
                value,
                contentIntent,
                channelId,
                if(isAndroid5OrLater()) R.drawable.ic_event_black_24dp else R.drawable.ic_png_event_available
            )
            // Fixed id 104 means each profile change replaces the previous profile notification.
            notificationHelper.show(notificationBuilder, 104)
        }
    }

    /**
     * Reformats callerid by removing double quotes and turning angle brackets into parentheses, so
     * "Desk" <1001> becomes Desk (1001). getValue throws if callerid is missing.
     */
    private fun showVoicemailNotification(data: Map<String, String>) {
        val message = getString(R.string.notification_action_new_voicemail_title)
        var callerId = data.getValue("callerid").replace("\"", "")
        callerId = callerId.replace("<", "(")
        callerId = callerId.replace(">", ")")
        val voicemailIntent = Intent(this, MainActivity::class.java)
        voicemailIntent.putExtra("NotificationSelected", 107)
        val contentIntent = PendingIntent.getActivity(this, 5, voicemailIntent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)  PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT)
        val channelId = NotificationHelper.voicemailChannelId
        val notificationBuilder = notificationHelper.buildNotification(
            message,
            callerId,
            contentIntent,
            channelId,
            if(isAndroid5OrLater()) R.drawable.ic_voicemail_black_24dp else R.drawable.ic_png_voicemail
        )
        notificationHelper.show(notificationBuilder, 107)
    }

    /**
     * Only delegates to the superclass; the new token is not stored or sent anywhere here.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    override fun onCreate() {
        super.onCreate()
        notificationHelper = NotificationHelper(this)
    }

    /**
     * Ignores messages that have no data or no "action" key. The action is lowercased with
     * Locale.ENGLISH so that matching does not depend on the device locale; for example,
     * "IncomingCall" matches INCOMING_CALL. Actions that match no constant fall through the when
     * and do nothing.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data: MutableMap<String, String> = message.data
        if (data.isEmpty() || !message.data.containsKey("action")) return
        when (data["action"]?.lowercase(Locale.ENGLISH)) {
            FirebaseNotificationAction.INCOMING_CALL -> showIncomingCallNotification(message.data)
            FirebaseNotificationAction.MISSED_CALL -> showMissedCallNotification(message.data)
            FirebaseNotificationAction.MESSAGE_WAITING -> showVoicemailNotification(message.data)
            FirebaseNotificationAction.PROFILE_CHANGED -> showProfileChangedNotification(message.data)
            FirebaseNotificationAction.VOIP -> handleVoip()
            FirebaseNotificationAction.CHAT_MESSAGE -> showChatMessageNotification(message.data)
        }
    }

    /**
     * Action values that are compared against the lowercased "action" field, so each constant must
     * stay lowercase to ever match.
     */
    object FirebaseNotificationAction {
        const val MISSED_CALL: String = "missed"
        const val MESSAGE_WAITING: String = "messagewaiting"
        const val INCOMING_CALL: String = "incomingcall"
        const val VOIP: String = "voip"
        const val PROFILE_CHANGED: String = "profilechanged"
        const val CHAT_MESSAGE: String = "chatmessagecreate"
    }
}
