/*
 * Application class that keeps a process-wide foreground/background flag and creates the shared
 * Repository once at startup. MultiDex is installed in attachBaseContext, before onCreate runs.
 * onCreate then registers this instance with ProcessLifecycleOwner, after which the four lifecycle
 * callbacks keep the flag up to date.
 */
package se.zalvanix.unified

import android.content.Context

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import io.flutter.app.FlutterApplication

import repository.Repository
import androidx.multidex.MultiDex

class AppApplication : FlutterApplication(), LifecycleObserver {

    companion object {
        /**
         * Becomes true on process ON_PAUSE or ON_STOP and false on ON_START or ON_RESUME. Other
         * code can read it, but only this class can write it.
         */
        var background: Boolean = false
            private set
    }

    lateinit var repository: Repository
        private set

    private val TAG = "APPLICATION - " + AppApplication::class.java.simpleName

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        background = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onAppPaused() {
        background = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        background = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onAppResumed() {
        background = false
    }

    override fun onCreate() {
        super.onCreate()

        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        repository = Repository(this)
    }
}
