/*
 * Builds the URL strings under which article pages and app assets are requested, all rooted at an
 * interception prefix read from the supplied lambda on every call. Article URLs derive from
 * articleBaseUrl and asset URLs from appAssets, so a change to either shape carries into every
 * method built on it.
 */
package fi.selbenix.maggio.library.news

import java.net.URI

class NewsArticleHttpUrlFactory(private val urlInterceptionPrefixProvider: () -> String) {
    /**
     * This is a getter rather than a stored value, so a prefix that changes later is picked up by
     * the next URL built.
     */
    private val urlInterceptionPrefix: String
        get() = urlInterceptionPrefixProvider()

    private fun prefix(): String = "$urlInterceptionPrefix/"

    fun articleUrl(article: NewsArticle) = articleUrl(article.publisherId, article.contentHash)

    fun articleUrl(publisherId: String, contentHash: String?): String =
        "${articleBaseUrl(publisherId, contentHash)}article.html"

    fun appAssets(groupId: String? = null): String =
        buildString {
            append(prefix())
            append("global/")
            // groupId is inserted unencoded. With prefix P, appAssets("g1") gives
            // P/global/g1/app-assets/, and no group gives P/global/app-assets/.
            if (groupId != null) {
                append("$groupId/")
            }
            append("app-assets/")
        }

    fun appAsset(path: String, groupId: String? = null, anchor: String? = null): String =
        buildString {
            append(appAssets(groupId))
            append(path)
            if (anchor != null) append("#$anchor")
        }

    fun appAsset(path: URI, groupId: String? = null): String =
        "${appAssets(groupId)}$path"

    fun articleAssets(
        publisherId: String,
        contentHash: String?,
        suffix: String? = null,
    ) = buildString {
        append(articleBaseUrl(publisherId, contentHash))
        // The suffix is appended as given, so any separator it needs must be part of it.
        suffix?.let {
            append(it)
        }
        append("app-assets/")
    }

    /**
     * With prefix P, publisher id pub and hash h, this yields P/article/<encoded pub>/<encoded
     * h>/. A null hash becomes the segment _, giving P/article/<encoded pub>/_/.
     */
    fun articleBaseUrl(publisherId: String, contentHash: String?) = buildString {
        append(prefix())
        append("article/")
        append(LocalAssetUrlInterceptor.encode(publisherId))
        append("/")
        if (contentHash != null) {
            append(LocalAssetUrlInterceptor.encode(contentHash))
        } else {
            append("_")
        }
        append("/")
    }
}
