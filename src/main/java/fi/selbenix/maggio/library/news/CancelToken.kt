/*
 * Lets an operation be cancelled once, running the last callback registered before that.
 */
package fi.selbenix.maggio.library.news

import kotlin.random.Random

class CancelToken(private val randomValue: Int = Random.nextInt()) {
    var isCancelled = false
        private set

    private var whenCancelled: (() -> Unit)? = null

    fun cancel() {
        if (isCancelled) {
            return
        }

        isCancelled = true
        whenCancelled?.invoke()
        whenCancelled = null
    }

    /**
     * Equality and hash use only randomValue, so distinct tokens built with the same value count
     * as equal.
     */
    override fun hashCode(): Int {
        return randomValue
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CancelToken
        return randomValue == other.randomValue
    }

    /**
     * Replaces any earlier callback. A callback set after cancel is never run.
     */
    fun whenCancelled(completion: () -> Unit) {
        whenCancelled = completion
    }
}
