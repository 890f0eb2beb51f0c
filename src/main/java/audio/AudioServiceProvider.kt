/*
 * Gives the system AudioManager for whatever Context is passed in.
 */
package audio

import android.content.Context
import android.media.AudioManager

object AudioServiceProvider {

    fun getAudioManager(context: Context): AudioManager {
        return context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
}
