package fi.selbenix.common

import fi.selbenix.common.interfaces.ReadWriteKeyValueStore
import org.json.JSONObject
import java.io.File
import java.util.concurrent.Executor

/**
 * String values by key, kept in a JSON file; a value set with a maximum age is gone after it.
 * Each change is written to the file on [executor].
 */
class KeyValueStore(
    private val file: File,
    private val executor: Executor = ExecutorPool.fsExecutor,
) : ReadWriteKeyValueStore {
    private val values: JSONObject = Helpers.loadJsonObject(file) ?: JSONObject()

    @Synchronized
    fun get(key: String): String? {
        val entry = values.optJSONObject(key) ?: return null
        if (entry.has(EXPIRES) && entry.getLong(EXPIRES) <= System.currentTimeMillis()) {
            set(key, null)
            return null
        }
        return entry.optString(VALUE)
    }

    /**
     * A null value removes the key.
     */
    fun set(key: String, value: String?) = put(key, value, null)

    /**
     * The value expires [maxAge] seconds from now.
     */
    fun set(key: String, value: String, maxAge: Double) = put(key, value, System.currentTimeMillis() + (maxAge * 1000).toLong())

    override fun getString(key: String): String? = get(key)

    override fun putString(key: String, value: String) = set(key, value)

    @Synchronized
    private fun put(key: String, value: String?, expires: Long?) {
        if (value == null) {
            values.remove(key)
        } else {
            values.put(key, JSONObject().put(VALUE, value).apply { expires?.let { put(EXPIRES, it) } })
        }
        val json = values.toString()
        executor.execute { Helpers.saveStringToDisk(file, json) }
    }

    private companion object {
        const val VALUE = "value"
        const val EXPIRES = "expires"
    }
}
