/*
 * Builds NewsArticleFragment instances, packs their arguments into a Bundle and hands each one to
 * the presenter reached through Provider.fragmentPresenter.last. Local articles go through
 * createFragment, which decides whether swiping is disabled and drops the feed-position keys when
 * it is. Remote articles go through createFragmentForRemoteArticle, which first checks
 * connectivity and wraps the single article in its own swiper content. The two public push methods
 * are the entry points. Each builds a fragment, passes it on and reports whether one was produced,
 * so only the remote path can return false.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.Fragment
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.FragmentPresenter
import fi.selbenix.maggio.library.ui.NavigationSource

internal object NewsArticleFragmentFactory {

    /**
     * Swiping is disabled when the article forbids it or the caller asks for it. For example, with
     * article.swipeDisabled false and disableSwiper true, the fragment gets should_disable_swiper
     * = true and no feed index, feed URL or group id.
     */
    private fun createFragment(
        profile: UserProfile,
        configuration: NewsArticlesDisplayConfiguration?,
        source: NavigationSource?,
        article: NewsArticle,
        groupId: String?,
        disableSwiper: Boolean,
        updateFrontTab: Boolean,
        modal: Boolean,
        forcedBackTitle: String?,
        content: NewsArticleFragment.DynamicFeedContent?,
    ): NewsArticleFragment {

        val shouldDisableSwiper = article.swipeDisabled || disableSwiper
        // Content supplied by the caller wins when it yields swiper content. Otherwise swiper
        // content is built from the profile, the group, the source feed and the article's
        // identification, using the already combined swipe flag.
        val swiperContent = content?.swiperContent()
            ?: swiperContent(profile, groupId, article.sourceFeedUrl, shouldDisableSwiper, NewsArticleIdentification(article))

        val args = Bundle().apply {
            putString("source_article_publisher_id", article.publisherId)
            putString("source_article_content_hash", article.contentHash)
            putBoolean("should_disable_swiper", shouldDisableSwiper)
            // Feed-position keys are written only when swiping stays enabled.
            if (!shouldDisableSwiper) {
                putInt("source_article_feed_index", article.originalIndex)
                putString("source_feed_url", article.sourceFeedUrl)
                putString("group_id", groupId)
            }
            putParcelable("news_display_configuration", configuration)
            putParcelable("navigation_source", source)
            putBoolean("update_front_tab", updateFrontTab)
            putBoolean("modal", modal)
            putString("forced_back_title", forcedBackTitle)
            putParcelable("content", swiperContent)
            // The link extractor script is added only when every step of the profile's app config
            // chain is present; otherwise the key is left out of the bundle.
            profile.appConfig?.newsConfig?.universalLinkParserJs?.let { putString("articles_link_id_extractor_js", it) }
        }

        return NewsArticleFragment().apply {
            arguments = args
        }
    }

    private fun createFragmentForRemoteArticle(
        activity: Activity,
        article: NewsArticle,
        configuration: NewsArticlesDisplayConfiguration?,
        source: NavigationSource?,
        updateFrontTab: Boolean,
        profile: UserProfile,
    ): Fragment? {
        // Remote articles are not shown offline: the user gets a long toast, no fragment is built
        // and the caller receives null.
        val isInternetReachable = NetworkStateProvider(activity).isInternetConnectionAvailable()
        if (!isInternetReachable) {
            val toastMessage = activity.getString(R.string.ui_article_not_available_in_offline_mode)
            Toast.makeText(activity, toastMessage, Toast.LENGTH_LONG).show()
            return null
        }

        val args = Bundle().apply {
            putString("source_article_publisher_id", article.publisherId)
            putString("source_article_content_hash", article.contentHash)
            putInt("source_article_feed_index", article.originalIndex)
            putParcelable("news_display_configuration", configuration)
            putParcelable("navigation_source", source)
            putBoolean("update_front_tab", updateFrontTab)
            // Remote articles always open modally, and no swipe, feed URL or group keys are set.
            putBoolean("modal", true)
            // The swiper holds just this one article, and a missing section title becomes an empty
            // string.
            putParcelable("content", ArticleSwiperContent(listOf(article), article.sectionTitle ?: ""))
            profile.appConfig?.newsConfig?.universalLinkParserJs?.let { putString("articles_link_id_extractor_js", it) }
        }
        return NewsArticleFragment().apply {
            arguments = args
        }
    }

    fun pushNewsArticleFragment(
        userProfile: UserProfile,
        configuration: NewsArticlesDisplayConfiguration?,
        navigationSource: NavigationSource,
        article: NewsArticle,
        groupId: String?,
        disableSwiper: Boolean = false,
        updateFrontTab: Boolean = true,
        modal: Boolean = false,
        forcedBackTitle: String? = null,
        content: NewsArticleFragment.DynamicFeedContent? = null,
    ): Boolean {
        val fragment = createFragment(
            userProfile,
            configuration,
            navigationSource,
            article,
            groupId,
            disableSwiper,
            updateFrontTab,
            modal,
            forcedBackTitle,
            content,
        )

        // The fragment goes to whatever presenter this yields. If that presenter is null nothing
        // is shown, but the method still returns true.
        Provider.fragmentPresenter.last { presenter: FragmentPresenter? ->
            presenter?.presentFragment(fragment, "NewsArticleFragment", true)
        }
        return true
    }

    fun pushNewsArticleFragmentForRemoteArticle(
        activity: Activity,
        article: NewsArticle,
        configuration: NewsArticlesDisplayConfiguration?,
        navigationSource: NavigationSource,
        updateFrontTab: Boolean,
        userProfile: UserProfile,
    ): Boolean {
        val fragment = createFragmentForRemoteArticle(
            activity,
            article,
            configuration,
            navigationSource,
            updateFrontTab,
            userProfile,
        ) ?: return false
        // This is reached only when a fragment was built, so false is returned solely in the
        // offline case.
        Provider.fragmentPresenter.last { presenter: FragmentPresenter? ->
            presenter?.presentFragment(fragment, "NewsArticleFragment", true)
        }
        return true
    }
}
