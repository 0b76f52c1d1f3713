package fi.selbenix.common.promise

import fi.selbenix.common.Optional
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

/**
 * Holds the latest value given to [update].
 */
class ProviderCurrentValueWrapper<T : Any> {
    internal val values: BehaviorSubject<T> = BehaviorSubject.create()

    fun update(value: T) = values.onNext(value)
}

/**
 * Waits until the held Optional has a value and succeeds with it.
 */
fun <T : Any> ProviderCurrentValueWrapper<Optional<T>>.nonNullSingle(): Single<T> =
    values.concatMapIterable { listOfNotNull(it.value) }.firstOrError()
