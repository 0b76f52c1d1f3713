/*
 * Creates a LibraryEventLogger from its class by reflection and runs onCreate with the context
 * before returning it.
 */
@file:JvmName("LibraryEventLoggerCreator")

package fi.selbenix.maggio.library.event

import android.content.Context
import fi.selbenix.common.analytics.LibraryEventLogger

@Throws(InstantiationException::class, IllegalAccessException::class)
fun initializeEventLogger(context: Context, eventLoggerClass: Class<*>): LibraryEventLogger {
    // The class needs a no-argument constructor and must implement LibraryEventLogger, or the cast
    // throws ClassCastException.
    val eventLogger = eventLoggerClass.getDeclaredConstructor().newInstance() as LibraryEventLogger
    return eventLogger.apply { onCreate(context) }
}
