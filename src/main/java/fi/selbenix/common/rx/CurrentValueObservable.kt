package fi.selbenix.common.rx

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.subjects.BehaviorSubject

/**
 * A read-only view of a BehaviorSubject: subscribers get the current value first, and [value]
 * reads it directly (null before the first value).
 */
class CurrentValueObservable<T : Any>(private val subject: BehaviorSubject<T>) : Observable<T>() {
    val value: T?
        get() = subject.value

    override fun subscribeActual(observer: Observer<in T>) {
        subject.subscribe(observer)
    }
}
