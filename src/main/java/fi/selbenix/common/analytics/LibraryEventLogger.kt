package fi.selbenix.common.analytics

import android.content.Context

/**
 * One analytics destination. External attributes are added to, or removed from, what the logger
 * sends with later events.
 */
interface LibraryEventLogger {
    fun onCreate(context: Context)

    fun startSession()

    fun resumeSession()

    fun endSession()

    fun setSignedIn(isSignedIn: Boolean)

    fun addExternalAttributes(externalAttributes: Map<String, Any?>)

    fun removeExternalAttribute(externalAttribute: String)

    fun onEvent(event: Event)
}
