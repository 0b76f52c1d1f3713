package fi.selbenix.common.interfaces

/**
 * Stops work that is still in progress, such as a pending load.
 */
fun interface Cancelable {
    fun cancel()
}
