/*
 * Fetches one article by id from the news networking service on the IO dispatcher and, when one
 * comes back, pushes an article screen built from its publisher id and title. The work runs in the
 * injected coroutine scope, so the call returns at once and the result arrives later through the
 * optional completion: false when no article is found, otherwise whatever the fragment factory's
 * push returns.
 */
package fi.selbenix.maggio.library.news.remote

import android.app.Activity
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleFragmentFactory
import fi.selbenix.maggio.library.news.RemoteArticlesConfig
import fi.selbenix.maggio.library.ui.NavigationSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Opens an article that no local feed holds, fetched from the remote article server. */
class NewsRemoteArticlePresenter(
    val config: RemoteArticlesConfig,
    private val scope: CoroutineScope,
) {
    /**
     * The scope must still be active, since a cancelled scope never starts the block and the
     * completion then never runs.
     */
    fun presentArticleWithId(
        id: String,
        activity: Activity,
        source: NavigationSource,
        updateFrontTab: Boolean,
        profile: UserProfile,
        completion: ((Boolean) -> Unit)?,
    ) {
        scope.launch {
            val networking = Provider.async?.newsNetworking
            // Only the fetch moves to the IO dispatcher; the code after withContext resumes on the
            // scope's own dispatcher, where the screen push below runs.
            val feedArticle = withContext(Dispatchers.IO) { networking?.fetchArticle(id, null)?.article }
            // A null here covers both a missing networking provider and a fetch that found no
            // article, so both report false.
            if (feedArticle == null) {
                Log.warn("Remote article $id is not available")
                completion?.invoke(false)
                return@launch
            }
            val article = NewsArticle(feedPublisherId = feedArticle.publisherId, title = feedArticle.title)
            completion?.invoke(
                NewsArticleFragmentFactory.pushNewsArticleFragmentForRemoteArticle(
                    activity = activity,
                    article = article,
                    configuration = config.singleArticleDisplayConfiguration,
                    navigationSource = source,
                    updateFrontTab = updateFrontTab,
                    userProfile = profile,
                )
            )
        }
    }
}
