package fi.selbenix.common.interfaces

interface ReadWriteKeyValueStore {
    /**
     * Returns null for a missing key.
     */
    fun getString(key: String): String?

    fun putString(key: String, value: String)
}
