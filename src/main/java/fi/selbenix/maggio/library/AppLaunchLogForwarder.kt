package fi.selbenix.maggio.library

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Passes completed launch steps on to the launch screen. Steps complete on any thread.
 */
class AppLaunchLogForwarder {
    private val subject = BehaviorSubject.create<Int>()

    /**
     * The values of completed LaunchCompletedSteps; a subscriber gets the latest one first.
     */
    val steps: Observable<Int> = subject.hide()

    @Synchronized
    fun onStepCompleted(step: Int) = subject.onNext(step)
}
