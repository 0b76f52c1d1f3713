/*
 * Schedules a runnable to run after a delay in milliseconds.
 */
package fi.selbenix.common.interfaces

fun interface RunnableQueue {
    fun postDelayed(delayMillis: Long, runnable: Runnable)
}
