package fi.selbenix.common.rx

import fi.selbenix.common.UiThreadExecutor
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

/**
 * Runs work on the main thread.
 */
object UiScheduler {
    val scheduler: Scheduler = Schedulers.from(UiThreadExecutor)
}
