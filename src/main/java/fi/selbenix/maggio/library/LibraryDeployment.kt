package fi.selbenix.maggio.library

import android.content.Context
import fi.selbenix.common.Assertions
import fi.selbenix.maggio.library.standalone.R

/**
 * Settings that differ between deployments of the app.
 */
object LibraryDeployment {
    /**
     * The crash reporter's DSN, from the string resource m_sentry_dsn. It is empty unless a
     * deployment sets it, and an empty DSN sends nothing.
     */
    @JvmStatic
    fun getSentryId(context: Context): String = context.getString(R.string.m_sentry_dsn)

    /**
     * In debug mode a failed assertion throws, so it can't go unnoticed while testing. It replaces
     * the reporting callback, so call it after that is set.
     */
    fun setAssertDebugMode() {
        if (DebugMode.isEnabled) {
            Assertions.setAssertionCallback { throw AssertionError("Assertion failed in debug mode") }
        }
    }
}
