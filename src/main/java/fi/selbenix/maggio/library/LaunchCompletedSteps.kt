package fi.selbenix.maggio.library

/**
 * The launch steps in the order they complete. A step's value is the launch screen's progress once
 * it is done, so the last step fills the bar, whose maximum is the number of steps.
 */
enum class LaunchCompletedSteps(val value: Int) {
    SYNC_APP_CONFIG(1),
    ENSURE_FIREBASE_ID(2),
    REFRESH_ENTITLEMENTS(3),
    INIT_APP(4),
    APP_READY_TO_LAUNCH(5),
}
