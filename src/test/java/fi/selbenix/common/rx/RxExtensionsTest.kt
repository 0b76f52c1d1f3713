/*
 * Checks that an error in an RxJava Single reaches the caller through each helper: valueOrThrow
 * rethrows it, valueResult wraps it, and valueOrNull gives null. Also checks that an exception
 * thrown inside coroutineSingle's block becomes the Single's error.
 */
package fi.selbenix.common.rx

import io.reactivex.Single
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RxExtensionsTest {
    @Test
    fun errorsReachTheCaller() = runBlocking {
        val failing = Single.error<String>(IllegalStateException("x"))
        assertEquals("x", runCatching { failing.valueOrThrow() }.exceptionOrNull()?.message)
        assertEquals("x", failing.valueResult().exceptionOrNull()?.message)
        assertNull(failing.valueOrNull())
        val thrown = coroutineSingle<String>(this) { throw IllegalStateException("y") }.valueResult()
        assertEquals("y", thrown.exceptionOrNull()?.message)
    }
}
