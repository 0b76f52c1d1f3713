package fi.selbenix

import android.os.Looper
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.robolectric.Shadows.shadowOf

/**
 * Turns the main looper, where work on background threads posts its results, until [done] or
 * 20 seconds have passed.
 */
fun idleMainLooperUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * Runs [block] on the calling (main) thread while the main looper turns, and gives its result.
 */
@OptIn(DelicateCoroutinesApi::class)
fun <T> awaitWithMainLooper(block: suspend () -> T): T {
    val result = GlobalScope.async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { block() }
    idleMainLooperUntil { result.isCompleted }
    return result.getCompleted()
}
