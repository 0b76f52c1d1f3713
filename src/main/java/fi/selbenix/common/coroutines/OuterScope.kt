package fi.selbenix.common.coroutines

import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/*
 * Coroutine builders that remember their caller, the outer scope. A coroutine's own stack trace
 * starts at the dispatcher, so an exception thrown by the block gets the caller's stack trace
 * attached as a suppressed OuterScopeTrace. Apart from that they behave like the plain builders.
 */

private class OuterScopeTrace : Throwable("Coroutine started here")

private suspend fun <T> CoroutineScope.runTraced(
    trace: OuterScopeTrace,
    block: suspend CoroutineScope.() -> T,
): T =
    try {
        block()
    } catch (e: Throwable) {
        if (e !is CancellationException) e.addSuppressed(trace)
        throw e
    }

fun CoroutineScope.launchWithOuterScope(block: suspend CoroutineScope.() -> Unit): Job {
    val trace = OuterScopeTrace()
    return launch { runTraced(trace, block) }
}

@JvmName("launchWithOuterScopeIn")
fun launchWithOuterScope(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit): Job =
    scope.launchWithOuterScope(block)

fun <T> CoroutineScope.asyncWithOuterScope(block: suspend CoroutineScope.() -> T): Deferred<T> {
    val trace = OuterScopeTrace()
    return async { runTraced(trace, block) }
}

fun <T> runBlockingWithOuterScope(block: suspend CoroutineScope.() -> T): T {
    val trace = OuterScopeTrace()
    return runBlocking { runTraced(trace, block) }
}

suspend fun <T> withOuterScopeContext(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T {
    val trace = OuterScopeTrace()
    return withContext(context) { runTraced(trace, block) }
}

/**
 * Runs block on the executor and returns its result to the caller's context.
 */
suspend fun <T> withExecutorContext(executor: Executor, block: suspend CoroutineScope.() -> T): T =
    withContext(executor.asCoroutineDispatcher(), block)
