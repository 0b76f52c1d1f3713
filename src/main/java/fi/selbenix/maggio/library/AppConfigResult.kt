package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.io.model.AppConfig

/**
 * The app config a launch goes on with, and whether it was just fetched ([Updated]) or reused.
 */
sealed class AppConfigResult(val appConfig: AppConfig) {
    class Updated(appConfig: AppConfig) : AppConfigResult(appConfig)
    class NotUpdated(appConfig: AppConfig) : AppConfigResult(appConfig)
}
