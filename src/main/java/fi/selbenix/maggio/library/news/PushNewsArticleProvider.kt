package fi.selbenix.maggio.library.news

import fi.selbenix.common.Optional
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.TabConfiguration

/**
 * Finds an article (by publisher id) among the loaded feeds of the given tabs, for push
 * notifications and links.
 */
class PushNewsArticleProvider(private val tabConfigurations: Array<TabConfiguration>) {

    /** Calls [completion] on the main thread with the article and its feed, or nulls. */
    fun findArticleForPublisherItemId(id: String, completion: (NewsArticle?, NewsFeed?) -> Unit) {
        Provider.asyncSingle { newsFeedProviderFactory }
            .map { factory ->
                tabConfigurations.asSequence()
                    .mapNotNull { it.newsFeedConfig }
                    .mapNotNull { factory.getNewsFeedProvider(it).feed }
                    .mapNotNull { feed -> feed.articles.firstOrNull { it.publisherId == id }?.let { it to feed } }
                    .firstOrNull()
                    .let { Optional(it) }
            }
            .observeOn(UiScheduler.scheduler)
            .subscribe(
                { found -> completion(found.value?.first, found.value?.second) },
                { completion(null, null) },
            )
    }
}
