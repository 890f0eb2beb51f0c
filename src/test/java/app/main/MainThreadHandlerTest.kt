/*
 * Robolectric tests for MainThreadHandler. The main dispatcher must run a coroutine on the main
 * looper even when it is launched from another thread. createMainHandler's flag decides whether
 * messages sent through it are asynchronous.
 */
package app.main

import android.os.Looper
import android.os.Message
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainThreadHandlerTest {

    @Test
    fun mainDispatcherRunsOnTheMainLooper() {
        var ranOn: Thread? = null
        Thread { GlobalScope.launch(MainThreadHandler.main!!) { ranOn = Thread.currentThread() } }.apply { start(); join() }
        // Launching only posted the work. Robolectric's paused main looper holds it until idle()
        // runs it.
        assertEquals(null, ranOn)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Looper.getMainLooper().thread, ranOn)
    }

    @Test
    fun asyncHandlersSendAsynchronousMessages() {
        val looper = Looper.getMainLooper()
        // The flag is read back from each sent message, which stays queued because the looper is
        // never idled.
        val async = Message.obtain().also { MainThreadHandler.createMainHandler(looper, true).sendMessage(it) }
        val plain = Message.obtain().also { MainThreadHandler.createMainHandler(looper, false).sendMessage(it) }
        assertTrue(async.isAsynchronous)
        assertFalse(plain.isAsynchronous)
    }
}
