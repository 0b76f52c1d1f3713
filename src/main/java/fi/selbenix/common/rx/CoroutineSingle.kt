package fi.selbenix.common.rx

import io.reactivex.Single
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each subscription runs block in a new coroutine of this scope; disposing cancels it. An
 * exception from block, or the scope's cancellation, becomes the Single's error.
 */
fun <T : Any> CoroutineScope.coroutineSingle(block: suspend CoroutineScope.() -> T): Single<T> =
    Single.create { emitter ->
        val job = launch {
            try {
                emitter.onSuccess(block())
            } catch (e: Throwable) {
                emitter.tryOnError(e)
            }
        }
        emitter.setCancellable { job.cancel() }
    }

@JvmName("coroutineSingleIn")
fun <T : Any> coroutineSingle(scope: CoroutineScope, block: suspend CoroutineScope.() -> T): Single<T> =
    scope.coroutineSingle(block)
