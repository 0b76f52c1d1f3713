package fi.selbenix.common.promise

import fi.selbenix.common.rx.valueOrThrow
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

/**
 * Holds a shared instance that becomes available later. [single] and [value] wait until [set] has
 * been called; a later set replaces the instance.
 */
class ProviderSingleWrapper<T : Any> {
    private val subject = BehaviorSubject.create<T>()

    val single: Single<T> = subject.firstOrError()

    /**
     * Returns null until set is called, without waiting.
     */
    fun get(): T? = subject.value

    fun set(value: T) = subject.onNext(value)

    fun isSet(): Boolean = subject.hasValue()

    suspend fun value(): T = single.valueOrThrow()
}
