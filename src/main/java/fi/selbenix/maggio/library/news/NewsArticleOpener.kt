/*
 * Opens news articles requested by publisher item id, such as from push notifications or links,
 * and also opens remote articles directly. openArticleId asks PushNewsArticleProvider for the
 * article and its feed through a callback. A missing article goes to the remote presenter when
 * there is one; otherwise the completion gets false. A found article takes its group id from the
 * caller or from the tab configuration whose feed URL matches, and is pushed modally through
 * NewsArticleFragmentFactory. The completion, when given, receives whether a fragment was pushed.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.ui.NavigationSource

internal class NewsArticleOpener(
    private val newsArticleProvider: PushNewsArticleProvider,
    private val userProfile: UserProfile,
    private val activity: Activity,
    private val remoteArticlesPresenter: NewsRemoteArticlePresenter?,
) {
    /**
     * Without an app config this returns null, and without tab groups it returns the library group
     * name. Otherwise it finds the first tab configuration whose news feed URL equals feedUrl,
     * then returns the name of the first tab group containing that tab's identifier, or null when
     * either search fails. A null feedUrl matches a tab whose feed config or URL is null.
     */
    private fun groupIdForFeedUrl(feedUrl: String?): String? {
        val appConfig = userProfile.appConfig ?: return null
        // Without tab groups everything belongs to the library group
        val tabGroups = appConfig.tabGroups ?: return "_richie_library_"
        val tabConfiguration = appConfig.tabConfigurations?.find {
            it.newsFeedConfig?.url == feedUrl
        } ?: return null
        return tabGroups.find { it.hasTabId(tabConfiguration.identifier) }?.name
    }

    fun openArticleId(
        id: String,
        groupId: String?,
        navigationSource: NavigationSource,
        shouldDisableSwiping: Boolean,
        updateFrontTab: Boolean,
        completion: ((Boolean) -> Unit)?,
    ) {
        newsArticleProvider.findArticleForPublisherItemId(id) { article, articleFeed ->
            if (article == null && remoteArticlesPresenter != null) {
                remoteArticlesPresenter.presentArticleWithId(
                    id,
                    activity,
                    navigationSource,
                    updateFrontTab,
                    userProfile,
                    completion,
                )
                return@findArticleForPublisherItemId
            }

            // This branch is also reached when the article is missing and no remote presenter
            // exists.
            if (article == null || articleFeed == null) {
                Log.warn("Did not get required information for showing article.")
                completion?.invoke(false)
                return@findArticleForPublisherItemId
            }

            val calculatedGroupId = groupId ?: groupIdForFeedUrl(articleFeed.url)
            RichieErrorReporting.addBreadcrumb("Opening article from id, origin is push notification, link or universal link")
            // A missing group id is reported but does not stop the article from opening; the
            // article is pushed with a null group id.
            if (calculatedGroupId == null) {
                RichieErrorReporting.sendErrorReport("Article was found among our local articles but we don't have a group id for it.",
                    "Extra info", mapOf(
                        "ARTICLE_CONTENT_HASH" to article.contentHash,
                        "PUBLISHER_UUID" to article.publisherId,
                        "SECTION_URL" to article.sourceFeedUrl,
                        "FEED_CONFIG_URL" to articleFeed.url,
                    ))
            }
            val didOpen = NewsArticleFragmentFactory.pushNewsArticleFragment(
                userProfile = userProfile,
                configuration = articleFeed.articlesDisplayConfiguration,
                navigationSource = navigationSource,
                article = article,
                groupId = calculatedGroupId,
                disableSwiper = shouldDisableSwiping,
                updateFrontTab = updateFrontTab,
                modal = true,
            )
            // didOpen comes from pushNewsArticleFragment, which returns true once the fragment is
            // built.
            completion?.invoke(didOpen)
        }
    }

    fun openRemoteArticle(
        article: NewsArticle,
        navigationSource: NavigationSource,
        completion: (Boolean) -> Unit,
    ) {
        // Without a remote presenter the configuration is null. The completion gets false only
        // when the factory finds no internet connection.
        val articleConfig = remoteArticlesPresenter?.config?.singleArticleDisplayConfiguration
        completion.invoke(
            NewsArticleFragmentFactory.pushNewsArticleFragmentForRemoteArticle(
                activity = activity,
                article = article,
                configuration = articleConfig,
                navigationSource = navigationSource,
                updateFrontTab = false,
                userProfile = userProfile,
            )
        )
    }
}
