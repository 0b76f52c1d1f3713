package fi.selbenix.maggio.library

/**
 * Where the app's launch stands, as StandaloneState publishes it. The launch screen moves on to the
 * library only on [Ok].
 */
sealed interface AppState {
    /**
     * An appconfig sync is due or running. This is the state at process start and after the app
     * has been in the background.
     */
    data object WaitingForAppconfig : AppState

    /**
     * A new app instance is being set up.
     */
    data object Initializing : AppState

    /**
     * The app is ready to be shown.
     */
    data object Ok : AppState

    /**
     * A launch step failed and is being retried; [errorCode] is one of the LaunchError codes (or
     * a failure's message) and is shown on the launch screen.
     */
    data class RecoverableError(val errorCode: String) : AppState

    /**
     * The chosen storage is on an SD card that is not there, so the app can't start until the
     * storage is changed.
     */
    data object SdCardMissing : AppState
}
