/*
 * Coroutine contexts for the main thread and for the single file-system thread, so fs work runs
 * one job at a time.
 */
package fi.selbenix.common

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlin.coroutines.CoroutineContext

object CoroutineContexts {
    val main: CoroutineContext = Dispatchers.Main
    val fs: CoroutineContext = ExecutorPool.fsExecutor.asCoroutineDispatcher()
}
