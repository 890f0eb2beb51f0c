/*
 * Gets and releases audio focus for a voice call, and switches the audio mode to in-communication
 * once focus is held. requestFocus asks the system for focus. When focus is granted, either at
 * once or later through the listener, it calls setCommunicationMode; abandonFocus undoes all of
 * this. The paths share two flags: hasFocus stops repeated requests, and inCall keeps the mode
 * switch to once until abandonFocus clears it.
 */
package app.sip

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

class AudioFocusManager(private val context: Context, private val audioManager: AudioManager) {

    private val logTag = "PjsipAndroid - " + AudioFocusManager::class.java.simpleName
    /**
     * Assigned only in the Android O and later branch of requestFocus, and abandonFocus reads it
     * on those releases.
     */
    private lateinit var focusRequest: AudioFocusRequest
    private var inCall = false
    private var hasFocus: Boolean = false

    private val focusListener = AudioManager.OnAudioFocusChangeListener { onFocusChanged(it) }

    /**
     * A delayed grant arrives here as AUDIOFOCUS_GAIN, and this is where the audio mode switches
     * for a request that returned AUDIOFOCUS_REQUEST_DELAYED. Any kind of loss only clears
     * hasFocus, so the next requestFocus asks again, and the audio mode stays as it is.
     */
    private fun onFocusChanged(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> { // System granted focus
                hasFocus = true
                setCommunicationMode()
            }
            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, // System took focus
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                hasFocus = false
            }
        }
    }

    fun requestFocus() {
        if (hasFocus) {
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val playbackAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
                .build()

            focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(playbackAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(focusListener)
                .build()

            val lock = Any()
            val result = audioManager.requestAudioFocus(focusRequest)
            synchronized(lock) {
                when (result) {
                    AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                        hasFocus = true
                        setCommunicationMode()
                    }
                    AudioManager.AUDIOFOCUS_REQUEST_FAILED -> {
                        hasFocus = false
                    }
                    // Not focused yet: because delayed gain is accepted, the listener sets
                    // hasFocus when the system grants focus later.
                    AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> {
                        hasFocus = false
                    }
                }
            }
        } else {
            // Below Android O only the flag is set here; the audio mode is not switched in this
            // branch.
            hasFocus = audioManager.requestAudioFocus(
                focusListener,  // Use the voice call stream.
                AudioManager.STREAM_VOICE_CALL,  // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN
            ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        }
    }

    /**
     * Clears both flags first, so that later requestFocus and setCommunicationMode calls take
     * effect again.
     */
    fun abandonFocus() {
        inCall = false
        hasFocus = false
        audioManager.mode = AudioManager.MODE_NORMAL
        audioManager.isSpeakerphoneOn = false
        try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(focusRequest)
        } else {
            audioManager.abandonAudioFocus(focusListener)
        } } catch (e: Exception) {
            // focusRequest may not have been initialized yet
        }
    }

    fun setCommunicationMode() {
        if (!inCall) {
            inCall = true
            audioManager.isSpeakerphoneOn = false
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        }
    }
}
