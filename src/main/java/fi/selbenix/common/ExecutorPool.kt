package fi.selbenix.common

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The shared executors: one thread for the file system, a pool for CPU work, and the UI thread.
 */
object ExecutorPool {
    val fsExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    val cpuPoolExecutor: Executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors())
    val cpuExecutor: Executor = cpuPoolExecutor
    val uiExecutor: Executor = UiThreadExecutor
}
