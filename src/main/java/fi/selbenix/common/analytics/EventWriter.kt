/*
 * Receiver of analytics events; each implementation decides where a written event goes.
 */
package fi.selbenix.common.analytics

interface EventWriter {
    fun write(event: Event)
}
