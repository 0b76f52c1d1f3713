package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile

/**
 * The swiper content of an article opened from the feed at [feedUrl]: the feed's articles (only
 * the article itself when swiping is disabled), the title of the feed's tab (looked up in the tab
 * group [groupId] first) and the stored feed file, which the article sequence script reads.
 */
internal fun swiperContent(
    profile: UserProfile,
    groupId: String?,
    feedUrl: String?,
    disableSwiper: Boolean,
    id: NewsArticleIdentification,
): ArticleSwiperContent {
    val tabs = profile.tabConfigurations.orEmpty().filter { it.newsFeedConfig?.url == feedUrl }
    val groupTabs = profile.appConfig?.tabGroups?.firstOrNull { it.name == groupId }
    val tab = tabs.firstOrNull { groupTabs?.hasTabId(it.identifier) == true } ?: tabs.firstOrNull()
    val provider = feedUrl?.let { Provider.async?.newsFeedProviderFactory?.getNewsFeedProvider(it, tab?.newsFeedConfig?.mergeConfig, emptySet()) }
    val articles = provider?.feed?.articles.orEmpty()
    return ArticleSwiperContent(
        articles = if (disableSwiper) articles.filter { it.publisherId == id.publisherId } else articles,
        sectionTitle = tab?.name ?: "",
        contentFilePath = provider?.storageFile?.takeIf { it.isFile }?.absolutePath,
    )
}

/** The swiper content of a feed that is not a tab's (such as a section front). */
internal fun NewsArticleFragment.DynamicFeedContent.swiperContent(): ArticleSwiperContent =
    ArticleSwiperContent(
        articles = feedProvider.feed?.articles.orEmpty(),
        sectionTitle = "",
        contentFilePath = feedProvider.storageFile.takeIf { it.isFile }?.absolutePath,
    )
