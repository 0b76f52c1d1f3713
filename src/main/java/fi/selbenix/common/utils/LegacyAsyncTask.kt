/*
 * Each function posts its background block to the given executor; the first two then pass its
 * result, possibly null, to the UI thread executor.
 */
package fi.selbenix.common.utils

import fi.selbenix.common.UiThreadExecutor
import java.util.concurrent.Executor

/**
 * Runs work on an executor and hands its result to the UI thread.
 */
object LegacyAsyncTask {
    @JvmStatic
    fun <T> asyncTask(background: () -> T?, main: (T?) -> Unit, executor: Executor) {
        executor.execute {
            // If background throws, main is never called.
            val result = background()
            UiThreadExecutor.execute { main(result) }
        }
    }

    @JvmStatic
    fun voidAsyncTask(background: () -> Unit, main: () -> Unit, executor: Executor) =
        asyncTask(background, { main() }, executor)

    @JvmStatic
    fun voidAsyncTask(background: () -> Unit, executor: Executor) {
        // Nothing follows on the UI thread.
        executor.execute { background() }
    }
}
