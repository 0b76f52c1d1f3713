package fi.selbenix.maggio.library

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Tells observers that the news feeds were refreshed after the app came to the foreground.
 */
class NewsFeedsUpdatedNotifier {
    private val subject = PublishSubject.create<Unit>()

    val updates: Observable<Unit>
        get() = subject

    fun feedsUpdated() {
        subject.onNext(Unit)
    }
}
