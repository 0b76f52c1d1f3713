/*
 * An Effect holds a function that delivers values to a callback, and nothing happens until run is
 * called; each operator returns a new Effect that runs this one and transforms what it delivers.
 */
package fi.selbenix.common.reducerstore

import io.reactivex.Scheduler

public class Effect<A>(public val run: ((A) -> Unit) -> Unit) {

    /**
     * Null results are dropped rather than delivered.
     */
    public fun <B> compactMap(f: (A) -> B?): Effect<B> = Effect { callback ->
        this.run { a ->
            f(a)?.let(callback)
        }
    }

    public fun <B> flatMap(f: (A) -> Effect<B>): Effect<B> = Effect { callback ->
        this.run { a -> f(a).run(callback) }
    }

    public fun <B> map(f: (A) -> B): Effect<B> = Effect { callback ->
        this.run { a -> callback(f(a)) }
    }

    public fun receiveOn(scheduler: Scheduler): Effect<A> = Effect { callback ->
        this.run { a -> scheduler.scheduleDirect { callback(a) } }
    }

    public companion object {
        public fun <A> action(value: A): Effect<A> = Effect { callback ->
            callback(value)
        }
    }
}
