package app.main

import android.os.Handler
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

/**
 * A coroutine dispatcher that runs its blocks on a Handler's thread.
 */
abstract class HandlerDispatcher : CoroutineDispatcher()

/**
 * Dispatches every block to the given handler. MainThreadHandler builds one over the main looper.
 */
class HandlerContext(private val handler: Handler) : HandlerDispatcher() {

    override fun isDispatchNeeded(context: CoroutineContext): Boolean {
        return handler.looper.thread != Thread.currentThread()
    }

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }
}
