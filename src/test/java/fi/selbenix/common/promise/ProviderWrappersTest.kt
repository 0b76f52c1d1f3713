/*
 * Covers the provider wrappers. ProviderSingleWrapper's Single and its suspending value() wait
 * until set is called. The optional wrappers let an empty value answer waiters without counting as
 * a value. ProviderActivityLifecycleCurrentValueWrapper keeps one value per LifecycleOwner and
 * falls back to the older owner's value when the newer owner is destroyed.
 */
package fi.selbenix.common.promise

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import fi.selbenix.common.Optional
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class ProviderWrappersTest {
    private class Owner : LifecycleOwner {
        /**
         * createUnsafe skips the main-thread checks, so the test can move the state directly.
         * Starting at RESUMED lets a later move to DESTROYED reach the wrapper.
         */
        override val lifecycle = LifecycleRegistry.createUnsafe(this).apply { currentState = Lifecycle.State.RESUMED }
    }

    @Test
    fun singleAndValueWaitUntilSet() = runBlocking {
        val wrapper = ProviderSingleWrapper<String>()
        val observer = wrapper.single.test()
        // UNDISPATCHED runs value() at once up to its first suspension, so the wait is already
        // pending before set is called on the same runBlocking thread.
        val waiting = async(start = CoroutineStart.UNDISPATCHED) { wrapper.value() }
        observer.assertNoValues()
        assertFalse(waiting.isCompleted)
        wrapper.set("a")
        observer.assertValue("a")
        assertEquals("a", waiting.await())
    }

    @Test
    fun emptyOptionalAnswersWaitersButOnlyAValueCounts() {
        val optional = ProviderSingleOptionalWrapper<String>()
        val seen = mutableListOf<String?>()
        optional.get { seen += it }
        // Setting null answers the pending get with null. getOrSet below still runs its block and
        // returns "b", because null did not count as a stored value.
        optional.set(null)
        assertEquals(listOf(null), seen)
        assertEquals("b", optional.getOrSet { "b" })

        val current = ProviderCurrentValueWrapper<Optional<String>>()
        // nonNullSingle skips the Optional(null) update and emits only the first update that holds
        // a value, "c".
        val observer = current.nonNullSingle().test()
        current.update(Optional(null))
        observer.assertNoValues()
        current.update(Optional("c"))
        observer.assertValue("c")
    }

    @Test
    fun ownersValueIsReleasedWhenItIsDestroyed() {
        val wrapper = ProviderActivityLifecycleCurrentValueWrapper<String>()
        val observer = wrapper.single.test()
        val older = Owner()
        val newer = Owner()
        wrapper.update(older, "old")
        observer.assertValue("old")
        wrapper.update(newer, "new")
        // A second update from the same owner replaces "new" with "newest". Destroying newer drops
        // its value so "old" shows again; destroying older as well leaves null, and a fresh
        // subscriber gets nothing.
        wrapper.update(newer, "newest")
        newer.lifecycle.currentState = Lifecycle.State.DESTROYED
        assertEquals("old", wrapper.value)
        older.lifecycle.currentState = Lifecycle.State.DESTROYED
        assertNull(wrapper.value)
        wrapper.single.test().assertNoValues()
    }
}
