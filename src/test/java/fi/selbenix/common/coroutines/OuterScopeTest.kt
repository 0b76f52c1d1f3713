package fi.selbenix.common.coroutines

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertTrue
import org.junit.Test

class OuterScopeTest {
    @Test
    fun errorCarriesTheCallersStackTrace() {
        var caught: Throwable? = null
        CoroutineScope(Dispatchers.Unconfined + CoroutineExceptionHandler { _, e -> caught = e })
            .launchWithOuterScope { throw IllegalStateException() }
        val trace = caught!!.suppressed.single().stackTrace
        assertTrue(trace.any { it.methodName == "errorCarriesTheCallersStackTrace" })
    }
}
