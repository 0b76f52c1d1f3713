package fi.selbenix.maggio.library

/**
 * Why a launch step failed. The code is shown on the launch screen while the step is retried.
 */
enum class LaunchError {
    APP_CONFIG,
    APP_CONFIG_404,
    UNKNOWN,
    FIREBASE_ID_TIMEOUT,
    FIREBASE_ID_NULL,
    FIREBASE_ID_RETRIEVING;

    val code: String
        get() = name
}
