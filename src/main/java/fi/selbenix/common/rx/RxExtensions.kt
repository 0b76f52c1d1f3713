package fi.selbenix.common.rx

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.exceptions.OnErrorNotImplementedException
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.subjects.SingleSubject
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

fun Disposable.disposeIn(disposeBag: CompositeDisposable) {
    disposeBag.add(this)
}

/**
 * Marks a subscription that is meant to live as long as its source.
 */
fun Disposable.ignoreDisposable() = Unit

/**
 * True once the subject has succeeded or failed.
 */
val SingleSubject<*>.isCompleted: Boolean
    @JvmName("isCompletedProperty")
    get() = hasValue() || hasThrowable()

fun SingleSubject<*>.isCompleted(): Boolean = isCompleted

/**
 * Without onError, an error goes to RxJavaPlugins as with subscribe(onSuccess).
 */
fun <T : Any> Single<T>.subscribeBy(
    onError: (Throwable) -> Unit = { RxJavaPlugins.onError(OnErrorNotImplementedException(it)) },
    onSuccess: (T) -> Unit,
): Disposable = subscribe({ onSuccess(it) }, { onError(it) })

fun <T : Any> Observable<T>.subscribeBy(onNext: (T) -> Unit): Disposable = subscribe { onNext(it) }

/**
 * Waits for the value and throws the Single's error. Cancelling the caller disposes the
 * subscription.
 */
suspend fun <T : Any> Single<T>.valueOrThrow(): T = suspendCancellableCoroutine { continuation ->
    val disposable = subscribe({ continuation.resume(it) }, { continuation.resumeWithException(it) })
    continuation.invokeOnCancellation { disposable.dispose() }
}

/**
 * The Single's error becomes a failure; cancellation of the caller is still thrown.
 */
suspend fun <T : Any> Single<T>.valueResult(): Result<T> =
    try {
        Result.success(valueOrThrow())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

suspend fun <T : Any> Single<T>.valueOrNull(): T? = valueResult().getOrNull()
