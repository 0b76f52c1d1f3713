package fi.selbenix.common.utils

/**
 * Objects held by key between two parts of the app until one of them consumes it.
 */
object TemporaryObjectHolder {
    private val objects = mutableMapOf<String, Any?>()

    @Synchronized
    fun hasValue(key: String): Boolean = objects.containsKey(key)

    @Synchronized
    @Suppress("UNCHECKED_CAST")
    fun <T> consume(key: String): T? = objects.remove(key) as T?
}
