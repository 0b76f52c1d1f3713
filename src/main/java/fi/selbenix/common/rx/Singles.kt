package fi.selbenix.common.rx

import io.reactivex.Single
import io.reactivex.functions.Function5

object Singles {
    /**
     * Succeeds with all five values once every source has succeeded; fails with the first error.
     */
    fun <A : Any, B : Any, C : Any, D : Any, E : Any> zipToTuple(
        a: Single<A>,
        b: Single<B>,
        c: Single<C>,
        d: Single<D>,
        e: Single<E>,
    ): Single<Tuple5<A, B, C, D, E>> = Single.zip(a, b, c, d, e, Function5(::Tuple5))

    /**
     * The closure runs on each subscription and reports through one of the two callbacks.
     */
    fun <T : Any> fromClosure(closure: (onSuccess: (T) -> Unit, onError: (Throwable) -> Unit) -> Unit): Single<T> =
        Single.create { emitter -> closure(emitter::onSuccess, emitter::onError) }

    data class Tuple5<A, B, C, D, E>(val first: A, val second: B, val third: C, val fourth: D, val fifth: E)
}
