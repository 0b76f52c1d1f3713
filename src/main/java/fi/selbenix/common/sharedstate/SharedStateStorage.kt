package fi.selbenix.common.sharedstate

import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory values shared by the scripts that run in the app, held only for the process lifetime.
 */
class SharedStateStorage {
    private val values = ConcurrentHashMap<String, ByteArray>()

    fun set(key: String, value: ByteArray) {
        values[key] = value
    }

    fun get(key: String): ByteArray? = values[key]

    fun remove(key: String) {
        values.remove(key)
    }

    fun getKeys(): Array<String> = values.keys.toTypedArray()
}
