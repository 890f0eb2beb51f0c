package org.pjsip.pjsip

import android.app.Service
import android.os.Handler
import android.os.HandlerThread

/**
 * A Service whose work runs in order on one background thread. Work posted before onDestroy
 * (SipService posts stopPjsip there) still runs; the thread ends after it.
 */
abstract class BackgroundService : Service() {

    private lateinit var thread: HandlerThread
    private lateinit var handler: Handler

    override fun onCreate() {
        super.onCreate()
        thread = HandlerThread(javaClass.simpleName)
        thread.start()
        handler = Handler(thread.looper)
    }

    protected fun execute(work: () -> Unit) {
        handler.post { work() }
    }

    protected fun executeDelayed(work: () -> Unit, delayMillis: Long) {
        handler.postDelayed({ work() }, delayMillis)
    }

    override fun onDestroy() {
        thread.quitSafely()
        super.onDestroy()
    }
}
