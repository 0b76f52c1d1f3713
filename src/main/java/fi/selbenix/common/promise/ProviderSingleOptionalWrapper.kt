package fi.selbenix.common.promise

import fi.selbenix.common.Optional
import io.reactivex.Single

/**
 * Like [ProviderSingleWrapper], but the instance may turn out to be missing: set(null) answers
 * the waiters with an empty Optional.
 */
class ProviderSingleOptionalWrapper<T : Any> {
    private val wrapper = ProviderSingleWrapper<Optional<T>>()

    val single: Single<Optional<T>>
        get() = wrapper.single

    fun get(): T? = wrapper.get()?.value

    /**
     * Calls block once set has been called, with the instance or null.
     */
    fun get(block: (T?) -> Unit) {
        single.subscribe { optional -> block(optional.value) }
    }

    fun set(value: T?) = wrapper.set(Optional(value))

    /**
     * True only while an instance is held; after set(null) it is false.
     */
    fun isSet(): Boolean = get() != null

    /**
     * Returns the held instance, or creates one and sets it (null included).
     */
    fun getOrSet(create: () -> T?): T? = get() ?: create().also { set(it) }

    suspend fun value(): T? = wrapper.value().value
}
