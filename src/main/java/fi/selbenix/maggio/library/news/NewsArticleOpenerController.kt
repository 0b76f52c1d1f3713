package fi.selbenix.maggio.library.news

import android.app.Activity
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ui.NavigationSource
import kotlinx.coroutines.CoroutineScope

/** Opens an article tapped in a feed. */
interface NewsArticleOpenerFactory {
    /** Returns whether the article was opened. */
    fun openArticle(article: NewsArticle, feed: NewsFeed, groupId: String?, navigationSource: NavigationSource): Boolean
}

/**
 * The activity's article opener: an article with an external browser URL opens in the browser,
 * others in the article swiper with the feed's display configuration.
 */
class NewsArticleOpenerController(
    private val activity: Activity,
    private val userProfile: UserProfile,
    private val scope: CoroutineScope,
) : NewsArticleOpenerFactory {
    override fun openArticle(
        article: NewsArticle,
        feed: NewsFeed,
        groupId: String?,
        navigationSource: NavigationSource,
    ): Boolean {
        article.externalBrowserUrl?.let {
            CommonIntentLauncher.openUrl(it.toString(), activity)
            return true
        }
        return NewsArticleFragmentFactory.pushNewsArticleFragment(
            userProfile = userProfile,
            configuration = feed.articlesDisplayConfiguration,
            navigationSource = navigationSource,
            article = article,
            groupId = groupId,
        )
    }
}
