package fi.selbenix.maggio.library.news.savedarticles

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

/**
 * When the saved articles change, updates the news feeds whose configuration asks to be refreshed
 * on the `saved-articles` store key (such as a "saved articles" tab).
 */
class SavedArticlesRelatedFeedsUpdater(
    private val userProfile: UserProfile,
    savedArticles: Observable<Set<String>>,
    disposeBag: CompositeDisposable,
) {
    init {
        disposeBag.add(savedArticles.distinctUntilChanged().skip(1).subscribe { updateRelatedFeeds() })
    }

    private fun updateRelatedFeeds() {
        val factory = Provider.async?.newsFeedProviderFactory ?: return
        userProfile.tabConfigurations
            ?.mapNotNull { it.newsFeedConfig }
            ?.filter { it.triggerRefreshOnStoreKeys?.contains(SAVED_ARTICLES_KEY) == true }
            ?.forEach { factory.getNewsFeedProvider(it).update() }
    }

    private companion object {
        const val SAVED_ARTICLES_KEY = "saved-articles"
    }
}
