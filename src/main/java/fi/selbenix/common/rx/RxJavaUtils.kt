package fi.selbenix.common.rx

import fi.selbenix.common.Log
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins

object RxJavaUtils {
    /**
     * Errors that RxJava could not deliver, for example because the subscriber had already
     * disposed, are only logged. Any other error still reaches the thread's uncaught exception
     * handler, as without a handler.
     */
    fun setUndeliverableExceptionHandler() {
        RxJavaPlugins.setErrorHandler { error ->
            if (error is UndeliverableException) {
                Log.warn("Undeliverable RxJava error", error.cause ?: error)
            } else {
                val thread = Thread.currentThread()
                thread.uncaughtExceptionHandler?.uncaughtException(thread, error)
            }
        }
    }
}
