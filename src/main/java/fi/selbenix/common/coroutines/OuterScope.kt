package fi.selbenix.common.coroutines

import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/*
 * Coroutine builders whose block runs with the scope it was started in, the outer scope, as its
 * receiver.
 */

fun CoroutineScope.launchWithOuterScope(block: suspend CoroutineScope.() -> Unit): Job = launch(block = block)

@JvmName("launchWithOuterScopeIn")
fun launchWithOuterScope(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit): Job =
    scope.launchWithOuterScope(block)

fun <T> CoroutineScope.asyncWithOuterScope(block: suspend CoroutineScope.() -> T): Deferred<T> = async(block = block)

fun <T> runBlockingWithOuterScope(block: suspend CoroutineScope.() -> T): T = runBlocking(block = block)

suspend fun <T> withOuterScopeContext(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T =
    withContext(context, block)

/**
 * Runs block on the executor and returns its result to the caller's context.
 */
suspend fun <T> withExecutorContext(executor: Executor, block: suspend CoroutineScope.() -> T): T =
    withContext(executor.asCoroutineDispatcher(), block)
