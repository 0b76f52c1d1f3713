package fi.selbenix.common.promise

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

/**
 * Holds values given by lifecycle owners such as activities. The most recently updated one is
 * current, and an owner's value is released when that owner is destroyed, so an older owner's
 * value becomes current again. [update] must run on the main thread.
 */
class ProviderActivityLifecycleCurrentValueWrapper<T : Any> {
    private val entries = BehaviorSubject.createDefault(emptyList<Pair<LifecycleOwner, T>>())

    /**
     * Null while no living owner has given a value.
     */
    val value: T?
        get() = entries.value?.lastOrNull()?.second

    /**
     * Waits until a value is current and succeeds with it.
     */
    val single: Single<T> = entries.concatMapIterable { listOfNotNull(it.lastOrNull()?.second) }.firstOrError()

    fun last(block: (T?) -> Unit) = block(value)

    fun update(owner: LifecycleOwner, value: T) {
        val others = without(owner)
        // An owner is observed once, from its first update on.
        if (others.size == entries.value.orEmpty().size) {
            owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) entries.onNext(without(owner))
            })
        }
        entries.onNext(others + (owner to value))
    }

    private fun without(owner: LifecycleOwner) = entries.value.orEmpty().filter { it.first !== owner }
}
