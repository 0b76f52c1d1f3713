package fi.selbenix.maggio.library.util

import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.SelectionItemAction
import fi.selbenix.maggio.library.ui.NavigationSource

/**
 * Opens the app's own links (universal links) inside the app; the activity that shows the library
 * implements it.
 */
interface IUniversalLinkOpener {
    fun isUniversalLink(url: String): Boolean

    /**
     * [completion] gets whether the link was opened. [recommendedArticleIdentification] is the
     * article the link was tapped in, if any.
     */
    fun tryToOpenUniversalLink(
        url: String,
        navigationSource: NavigationSource,
        recommendedArticleIdentification: NewsArticleIdentification?,
        completion: @JvmSuppressWildcards (Boolean) -> Unit,
    ): SelectionItemAction
}
