package fi.selbenix.common

import android.os.Looper

/**
 * Assertions that log a failure and report it through the callback the app sets, without
 * stopping the app.
 */
object Assertions {
    private var assertionCallback: (() -> Unit)? = null

    @JvmStatic
    fun setAssertionCallback(callback: () -> Unit) {
        assertionCallback = callback
    }

    @JvmStatic
    fun assertTrue(condition: Boolean) {
        if (!condition) {
            Log.error(AssertionError("Assertion failed"))
            assertionCallback?.invoke()
        }
    }

    @JvmStatic
    fun assertMainThread() = assertTrue(Looper.myLooper() == Looper.getMainLooper())

    @JvmStatic
    fun assertNotMainThread() = assertTrue(Looper.myLooper() != Looper.getMainLooper())
}
