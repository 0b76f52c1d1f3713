package fi.selbenix.maggio.library.news

import android.net.Uri
import android.webkit.MimeTypeMap
import fi.selbenix.maggio.library.Provider

/** What a local (intercepted) URL asks for. */
sealed class LocalAssetRequestTarget {
    /** A file of the asset pack. */
    data class AppAsset(val path: String) : LocalAssetRequestTarget()

    /** An article's HTML. */
    data class Article(val articleId: NewsArticleIdentification) : LocalAssetRequestTarget()

    /** A file of an article. */
    data class ArticleAsset(val articleId: NewsArticleIdentification, val path: String) : LocalAssetRequestTarget()

    /** The MRAID script, with the injection context of the article (when its hash is known). */
    data class Mraid(val articleId: MraidArticle?, val injectionContextGuid: String) : LocalAssetRequestTarget()

    data class MraidArticle(val publisherId: String, val contentHash: String)
}

/**
 * Reads the URLs [NewsArticleHttpUrlFactory] builds: `<prefix>/article/<publisher id>/<hash or
 * _>/article.html`, `.../[suffix]app-assets/<path>`, `<prefix>/global/[group id/]app-assets/<path>`;
 * a `mraid.js` anywhere under them is the MRAID script, its `injection_context_guid` query
 * parameter naming the injection context.
 */
object LocalAssetUrlParser {
    private const val APP_ASSETS = "app-assets"
    private const val MRAID_FILE = "mraid.js"
    const val INJECTION_CONTEXT_PARAMETER = "injection_context_guid"

    fun parse(uri: Uri): LocalAssetRequestTarget? = parse(uri, Provider.static.userProfile.urlInterceptionPrefix)

    fun parse(uri: Uri, prefix: String): LocalAssetRequestTarget? {
        val url = uri.toString().substringBefore('#').substringBefore('?')
        if (!url.startsWith(prefix)) return null
        val segments = url.removePrefix(prefix).trim('/').split('/').filter { it.isNotEmpty() }
        if (segments.isEmpty()) return null

        if (segments.last() == MRAID_FILE) {
            val guid = uri.getQueryParameter(INJECTION_CONTEXT_PARAMETER) ?: ""
            val article = if (segments[0] == "article" && segments.size >= 4 && segments[2] != "_") {
                LocalAssetRequestTarget.MraidArticle(
                    LocalAssetUrlInterceptor.decode(segments[1]),
                    LocalAssetUrlInterceptor.decode(segments[2]),
                )
            } else {
                null
            }
            return LocalAssetRequestTarget.Mraid(article, guid)
        }

        return when (segments[0]) {
            "article" -> {
                if (segments.size < 4) return null
                val articleId = NewsArticleIdentification(
                    LocalAssetUrlInterceptor.decode(segments[1]),
                    segments[2].takeIf { it != "_" }?.let { LocalAssetUrlInterceptor.decode(it) },
                )
                val rest = segments.drop(3)
                if (rest == listOf("article.html")) {
                    LocalAssetRequestTarget.Article(articleId)
                } else {
                    val assetsIndex = rest.indexOfFirst { it.endsWith(APP_ASSETS) }
                    if (assetsIndex < 0 || assetsIndex == rest.lastIndex) return null
                    LocalAssetRequestTarget.ArticleAsset(articleId, Uri.decode(rest.drop(assetsIndex + 1).joinToString("/")))
                }
            }
            "global" -> {
                val assetsIndex = segments.indexOfFirst { it.endsWith(APP_ASSETS) }
                if (assetsIndex < 0 || assetsIndex == segments.lastIndex) return null
                LocalAssetRequestTarget.AppAsset(Uri.decode(segments.drop(assetsIndex + 1).joinToString("/")))
            }
            else -> null
        }
    }
}

/** The MIME type for this URL's file extension, or null. */
fun String.mimeType(mimeTypeMap: MimeTypeMap): String? =
    MimeTypeMap.getFileExtensionFromUrl(this)
        .takeIf { it.isNotEmpty() }
        ?.let { mimeTypeMap.getMimeTypeFromExtension(it.lowercase()) }
