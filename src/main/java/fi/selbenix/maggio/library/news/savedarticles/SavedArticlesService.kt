/*
 * Adding and removing go through the list API service, whose items also back [articles]. This
 * class only decides which of the two a toggle means, and reports a failed change as a long toast.
 */
package fi.selbenix.maggio.library.news.savedarticles

import android.widget.Toast
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.maggio.library.bookshelflist.ListAPIService
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.StringProvider
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

/**
 * The user's saved (bookmarked) articles, by publisher id, kept in the bookshelf list service.
 * Saving needs a signed-in user: without one, [loginRequired] fires instead.
 */
class SavedArticlesService(
    private val listAPIService: ListAPIService,
    private val toastPoster: ForegroundToastPoster,
    private val disposeBag: CompositeDisposable,
    private val stringProvider: StringProvider,
) {
    /**
     * Shares the list service's items, so [toggleArticle] sees the same set the UI shows; its
     * value may be null before the first load.
     */
    val articles: CurrentValueObservable<Set<String>> = listAPIService.items

    private val loginRequiredSubject = PublishSubject.create<Unit>()
    /**
     * hide() lets subscribers listen without being able to emit on the subject.
     */
    val loginRequired: Observable<Unit> = loginRequiredSubject.hide()

    fun update() {
        listAPIService.update()
    }

    fun toggleArticle(publisherId: String) {
        if (!listAPIService.hasCredentials) {
            loginRequiredSubject.onNext(Unit)
            return
        }
        val onFailure: (Throwable) -> Unit = {
            toastPoster.post(stringProvider.getString(R.string.ui_saved_articles_update_failed), Toast.LENGTH_LONG)
        }
        // A null value, with nothing loaded yet, counts as not saved, so the toggle adds.
        if (articles.value?.contains(publisherId) == true) {
            listAPIService.remove(publisherId, onFailure)
        } else {
            listAPIService.add(publisherId, onFailure)
        }
    }
}
