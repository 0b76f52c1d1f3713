package fi.selbenix.maggio.library.ui

/**
 * What started the library activity's intent (extra KEY_SOURCE).
 */
enum class IntentSource {
    NOTIFICATION,
    UNIVERSAL_LINK,
}
