/*
 * Opens a section front from a link: the factory hands out an opener only when a section base URL
 * is configured. The opener resolves the link against that base, gets a feed provider for the URL
 * and updates it. When the update succeeds, it pushes the article fragment starting at the feed's
 * first article.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.util.UniversalLinkParserResult

/** Opens a section front named by a link. */
interface NewsSectionOpener {
    fun openSection(section: UniversalLinkParserResult.SectionFrontUrl, source: NavigationSource)
}

/**
 * A null opener tells callers that section links cannot be opened.
 */
interface NewsSectionOpenerFactory {
    fun newSectionOpener(): NewsSectionOpener?
}

/**
 * Section fronts are feeds at `<sectionBaseUrl><path>`, with the link's parameters as its query:
 * the feed is loaded and its articles open in the article swiper, from the first one.
 */
class NewsSectionOpenerController(private val sectionBaseUrl: String?) : NewsSectionOpenerFactory {

    override fun newSectionOpener(): NewsSectionOpener? {
        val baseUrl = sectionBaseUrl ?: return null
        return object : NewsSectionOpener {
            override fun openSection(section: UniversalLinkParserResult.SectionFrontUrl, source: NavigationSource) {
                val url = section.urlWithBase(baseUrl)
                // The factory arrives asynchronously; observeOn makes getNewsFeedProvider and
                // update run on the UI scheduler.
                Provider.asyncSingle { newsFeedProviderFactory }
                    .observeOn(UiScheduler.scheduler)
                    .subscribe({ factory ->
                        val provider = factory.getNewsFeedProvider(url, null, emptySet())
                        provider.update { ok ->
                            val feed = provider.feed
                            val first = feed?.articles?.firstOrNull()
                            // A failed update, a missing feed and an empty feed all end the same
                            // way: a warning is logged and nothing is opened.
                            if (!ok || feed == null || first == null) {
                                Log.warn("Could not open section $url")
                                return@update
                            }
                            // DynamicFeedContent wraps the provider, so the swiper takes its
                            // article list from the provider's feed rather than from a tab.
                            NewsArticleFragmentFactory.pushNewsArticleFragment(
                                userProfile = Provider.static.userProfile,
                                configuration = feed.articlesDisplayConfiguration,
                                navigationSource = source,
                                article = first,
                                groupId = null,
                                content = NewsArticleFragment.DynamicFeedContent(provider),
                            )
                        }
                    }, { Log.warn("Could not open section $url: $it") })
            }
        }
    }
}
