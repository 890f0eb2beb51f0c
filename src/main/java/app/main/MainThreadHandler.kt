/*
 * Builds a main-thread coroutine dispatcher backed by an asynchronous Handler, whose messages are
 * not held back by synchronization barriers. createMainHandler uses the public createAsync factory
 * on API 28 and later. Before that it reflects the hidden three-argument constructor, and it falls
 * back to an ordinary Handler when that constructor is missing.
 */
package app.main

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

object MainThreadHandler {

    /**
     * runCatching leaves main null if any step throws, so users must handle a missing dispatcher.
     */
    @JvmField
    val main: HandlerDispatcher? = runCatching { createMainHandler(Looper.getMainLooper(), true).asCoroutineDispatcher() }.getOrNull()

    @Volatile
    private var choreographer: Choreographer? = null

    @JvmStatic
    fun createMainHandler(looper: Looper, async: Boolean): Handler {
        if (!async) {
            return Handler(looper)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper) as Handler
        }

        return try {
            Handler::class.java.getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, java.lang.Boolean.TYPE).newInstance(looper, null, true)
        } catch (_: NoSuchMethodException) {
            Handler(looper)
        }
    }
}
