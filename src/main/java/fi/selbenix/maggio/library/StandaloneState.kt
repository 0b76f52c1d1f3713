package fi.selbenix.maggio.library

import fi.selbenix.common.Log
import fi.selbenix.common.rx.CurrentValueObservable
import io.reactivex.subjects.BehaviorSubject

/**
 * The app's launch state, moved on by the application and the app instance and followed by the
 * launch screen.
 */
class StandaloneState {
    private val subject = BehaviorSubject.createDefault<AppState>(AppState.WaitingForAppconfig)

    /**
     * The current state; a subscriber gets it first, then every change.
     */
    val state: CurrentValueObservable<AppState> = CurrentValueObservable(subject)

    fun setSdCardMissing() = move(AppState.SdCardMissing)

    fun setWaitingForAppconfig() = move(AppState.WaitingForAppconfig)

    fun onAppInitializationFailed(errorCode: String) = move(AppState.RecoverableError(errorCode))

    /**
     * Called with each new app instance before it is initialised.
     */
    fun update(app: Any) {
        Log.debug { "Initializing app instance $app" }
        move(AppState.Initializing)
    }

    /**
     * Back to the state of a fresh start, before the app instance is replaced.
     */
    fun reset() = move(AppState.WaitingForAppconfig)

    fun onAppReadyToLaunch() = move(AppState.Ok)

    @Synchronized
    private fun move(state: AppState) {
        subject.onNext(state)
    }
}
