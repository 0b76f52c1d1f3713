/*
 * Answers WebView resource requests whose URL starts with the user profile's interception prefix.
 * interceptRequest parses each URL into a target and routes it: app assets to files from
 * ArticleAssetAccess, article HTML and article assets to NewsNetworking, and MRAID requests to a
 * script read from disk with an injection context appended. A failed article page comes back as
 * HTTP 200 with a localized error page, while asset and script failures carry bare 4xx/5xx
 * statuses built by htmlResponse. The MRAID path with an article id blocks the calling thread on a
 * latch until the article metadata request calls back.
 */
package fi.selbenix.maggio.library.news

import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

import androidx.annotation.VisibleForTesting

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.runBlockingWithOuterScope
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.articleassets.ArticleAssetAccess
import fi.selbenix.maggio.library.news.asset.BlockingFileInputStream
import fi.selbenix.maggio.library.news.asset.NewsLocalFileResponse
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.StringProvider

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService

/**
 * The two executors are only handed to NewsLocalFileResponse for app assets; mraidFileProvider is
 * called on each MRAID request, so a file that appears later is picked up.
 */
class LocalAssetUrlInterceptor(
    private val articleAssetAccess: ArticleAssetAccess,
    private val mraidFileProvider: () -> File?,
    private val executor: ScheduledExecutorService,
    private val callbackExecutor: Executor,
    private val stringProvider: StringProvider
) {

    private val mimeTypeMap = MimeTypeMap.getSingleton()

    private fun addMraidToStream(content: String, stream: BlockingFileInputStream, guid: String) {
        // The subscription result, not this method, fills the stream: on success the script
        // content is followed by the injection context, and on error the stream is given zero
        // bytes, so the response body is empty rather than the bare script.
        generateMraidInjectionContext(guid).subscribeBy(
            onError = {
                Log.warn("Error creating Mraid injection context: $it")
                stream.bytesAreInMemory(ByteArray(0))
            },
            onSuccess = {
                val newContent = """
                        $content
                        
                        $it
                    """
                stream.bytesAreInMemory(newContent.toByteArray())
            }
        )
    }

    private fun handleMraid(
        file: File,
        publisherId: String,
        contentHash: String,
        injectionContextGuid: String
    ): WebResourceResponse {
        // Checked before the disk read, so a missing NewsNetworking yields 400 even when the
        // script file is unreadable.
        val newsNetworking = getNewsNetworking() ?: return badRequestResponse()
        // The 404 keeps the JavaScript MIME type because this response answers a script request.
        val content = Helpers.loadStringFromDisk(file) ?: return htmlResponse(
            HttpResponse.NotFound,
            mimeType = "application/javascript"
        )

        val articleRequest = newsNetworking.articleFeedArticle(publisherId, contentHash).map {
            it.article
        }
        // Written from the callback and read after await; the latch's countDown/await pair makes
        // the write visible to this thread.
        var newsArticleFeedArticle: NewsArticleFeedArticle? = null
        val latch = CountDownLatch(1)
        // Both callbacks count the latch down, so await returns on success and on error; on error
        // the article stays null and the request ends in 404.
        articleRequest.subscribeBy(
            onError = {
                Log.warn("Error creating Mraid injection context for $publisherId/$contentHash: $it")
                latch.countDown()
            },
            onSuccess = {
                newsArticleFeedArticle = it
                latch.countDown()
            }
        )
        // Blocks the calling thread with no timeout until the article request calls back.
        latch.await()

        // The return inside let leaves handleMraid itself, so the elvis branch runs only when no
        // article was fetched.
        newsArticleFeedArticle?.let { feedArticle ->
            val stream = BlockingFileInputStream()
            addMraidToStream(content, stream, feedArticle, injectionContextGuid)
            return WebResourceResponse(
                "application/javascript",
                "utf-8",
                stream
            )
        } ?: return htmlResponse(
            HttpResponse.NotFound,
            mimeType = "application/javascript"
        )
    }

    /**
     * Synchronous overload: the injection context is built from the fetched article and
     * interpolated as a string, so the stream is filled before handleMraid returns its response.
     */
    private fun addMraidToStream(
        content: String,
        stream: BlockingFileInputStream,
        article: NewsArticleFeedArticle,
        guid: String
    ) {
        val injectionContext = generateMraidInjectionContext(article, guid)
        // The raw string is not trimmed, so the source indentation and blank lines end up in the
        // script; JavaScript ignores that whitespace.
        val newContent = """
            $content
            
            $injectionContext
        """
        stream.bytesAreInMemory(newContent.toByteArray())
    }

    /**
     * Used when the MRAID URL carries no article id; the response is returned right after the
     * subscription is set up, and the body comes from whichever callback it delivers.
     */
    private fun handleMraid(file: File, injectionContextGuid: String): WebResourceResponse {
        val content = Helpers.loadStringFromDisk(file) ?: return htmlResponse(
            HttpResponse.NotFound,
            mimeType = "application/javascript"
        )
        val stream = BlockingFileInputStream()
        addMraidToStream(content, stream, injectionContextGuid)
        return WebResourceResponse(
            "application/javascript",
            "utf-8",
            stream
        )
    }

    fun interceptRequest(request: WebResourceRequest): WebResourceResponse? {
        return runBlockingWithOuterScope {
            val urlString = request.url.toString()
            // URLs outside the prefix get null, meaning no response is supplied for them.
            if (!urlString.startsWith(getUrlInterceptionPrefix())) return@runBlockingWithOuterScope null
            Log.debug("Intercepting request for URL: ${request.url}")
            val uri = request.url

            // A null target from the parser falls to the last branch and also yields null.
            when (val target = LocalAssetUrlParser.parse(uri)) {
                is LocalAssetRequestTarget.AppAsset -> {
                    val file = articleAssetAccess.asset(target.path)
                        ?: return@runBlockingWithOuterScope notFoundResponse()
                    NewsLocalFileResponse.create(
                        file.absolutePath,
                        mimeTypeForFile(uri),
                        executor,
                        callbackExecutor
                    )
                }
                is LocalAssetRequestTarget.Article -> {
                    // HTML article.
                    val newsNetworking = getNewsNetworking()
                        ?: return@runBlockingWithOuterScope okBadRequestResponse()
                    // Every result type maps to a 200 page here, so the article frame shows
                    // readable text, whereas a missing NewsNetworking for an article also gives a
                    // 200 error page instead of 400.
                    when (
                        val result = newsNetworking.fetchArticleHtml(
                            target.articleId.publisherId, target.articleId.contentHash
                        )
                    ) {
                        is NewsNetworkingResult.Ok -> WebResourceResponse(
                            result.mimeType,
                            "utf-8",
                            result.content
                        )
                        // HTTP 200 returned with the body being the localized error message.
                        is NewsNetworkingResult.ContentError -> okInternalErrorResponse()
                        // HTTP 200 returned with the body being the localized error message.
                        is NewsNetworkingResult.DownloadError -> okInternalErrorResponse()
                        // HTTP 200 returned with the body being the localized error message.
                        is NewsNetworkingResult.HttpError -> okNotFoundResponse()
                    }
                }
                is LocalAssetRequestTarget.ArticleAsset -> {
                    // A specific article's specific asset.
                    val newsNetworking = getNewsNetworking()
                        ?: return@runBlockingWithOuterScope badRequestResponse()

                    // Asset failures use real error statuses with empty bodies, so only the
                    // failing element is affected, not the article page.
                    when (
                        val result = newsNetworking.fetchArticleAsset(
                            target.articleId.publisherId, target.articleId.contentHash, target.path
                        )
                    ) {
                        is NewsNetworkingResult.Ok -> WebResourceResponse(
                            result.mimeType,
                            "utf-8",
                            result.content
                        )
                        // HTTP 5xx returned with no body.
                        is NewsNetworkingResult.ContentError -> internalErrorResponse()
                        // HTTP 5xx returned with no body.
                        is NewsNetworkingResult.DownloadError -> internalErrorResponse()
                        // HTTP 404 returned with no body
                        is NewsNetworkingResult.HttpError -> notFoundResponse()
                    }
                }
                is LocalAssetRequestTarget.Mraid -> {
                    val file = mraidFileProvider()?.absoluteFile
                        ?: return@runBlockingWithOuterScope internalErrorResponse()
                    // With an article id the metadata-fetching handleMraid is used; otherwise
                    // control falls through to the guid-only variant.
                    target.articleId?.let { articleId ->
                        return@runBlockingWithOuterScope handleMraid(
                            file,
                            articleId.publisherId,
                            articleId.contentHash,
                            target.injectionContextGuid
                        )
                    }

                    handleMraid(file, target.injectionContextGuid)
                }
                null -> null
            }
        }
    }

    /**
     * The message is read through stringProvider on each call, so it follows the current locale;
     * the rest is fixed markup centred under a no-zoom viewport.
     */
    private fun errorHtml(): String {
        return """
    <!DOCTYPE html>
    <html>
        <head>
            <title></title>
            <meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no'>
            <style>
                p { font: -apple-system-body; text-align: center; margin-top: 8ex; }
            </style>
        </head>
        <body>
            <p>
                ${stringProvider.getString(R.string.ui_unable_to_load_article)}
            </p>
        </body>
    </html>
    """
    }

    @VisibleForTesting
    internal fun notFoundResponse(): WebResourceResponse {
        return htmlResponse(HttpResponse.NotFound)
    }

    @VisibleForTesting
    internal fun internalErrorResponse(): WebResourceResponse {
        return htmlResponse(HttpResponse.InternalError)
    }

    /**
     * This and the two helpers below all produce status 200 with the same errorHtml body; only the
     * call site tells the cases apart.
     */
    @VisibleForTesting
    internal fun okBadRequestResponse(): WebResourceResponse {
        return htmlResponse(HttpResponse.Ok, errorHtml())
    }

    private fun okInternalErrorResponse(): WebResourceResponse {
        return htmlResponse(HttpResponse.Ok, errorHtml())
    }

    @VisibleForTesting
    internal fun okNotFoundResponse(): WebResourceResponse {
        return htmlResponse(HttpResponse.Ok, errorHtml())
    }

    @VisibleForTesting
    internal fun badRequestResponse(): WebResourceResponse {
        return htmlResponse(HttpResponse.BadRequest)
    }

    /**
     * Each object fixes the status and reason phrase passed to WebResourceResponse, whose
     * constructor rejects an empty phrase and codes in 300–399, so new entries must avoid both.
     */
    private sealed interface HttpResponse {
        data object NotFound : HttpResponse {
            override val statusCode = 404

            override val reasonPhrase = "Not Found"
        }

        data object InternalError : HttpResponse {
            override val statusCode = 500

            override val reasonPhrase = "Internal Error"
        }

        data object BadRequest : HttpResponse {
            override val statusCode = 400

            override val reasonPhrase = "Bad Request"
        }

        data object Ok : HttpResponse {
            override val statusCode = 200

            override val reasonPhrase = "OK"
        }

        val statusCode: Int

        val reasonPhrase: String
    }

    /**
     * Uses the full WebResourceResponse constructor so a status can be set; headers are empty and
     * the body defaults to empty, e.g. notFoundResponse gives 404 "Not Found", text/html, zero
     * bytes.
     */
    private fun htmlResponse(
        response: HttpResponse,
        body: String = "",
        mimeType: String = "text/html"
    ): WebResourceResponse {
        return WebResourceResponse(
            mimeType,
            "utf-8",
            response.statusCode,
            response.reasonPhrase,
            emptyMap(),
            body.byteInputStream()
        )
    }

    companion object {
        const val AUTO = 0

        private const val FORWARD_SLASH_REPLACEMENT = "---forward-slash---"

        /**
         * Lets a value containing slashes travel as one path segment: "a/b" encodes to
         * "a---forward-slash---b" and decodes back; the round trip is exact only when the original
         * does not already contain the marker text.
         */
        fun encode(component: String) = component.replace("/", FORWARD_SLASH_REPLACEMENT)
        fun decode(component: String) = component.replace(FORWARD_SLASH_REPLACEMENT, "/")
    }

    /**
     * Read from Provider on every call rather than cached, so a changed prefix applies to the next
     * request.
     */
    @VisibleForTesting
    internal fun getUrlInterceptionPrefix() =
        Provider.static.userProfile.urlInterceptionPrefix

    /**
     * Null while Provider.async is unavailable; callers turn that into an error response instead
     * of failing.
     */
    @VisibleForTesting
    internal fun getNewsNetworking(): NewsNetworking? {
        return Provider.async?.newsNetworking
    }

    /**
     * Derived from the whole URL string through the mimeType extension, using the MimeTypeMap
     * singleton held by the field.
     */
    private fun mimeTypeForFile(uri: Uri) = uri.toString().mimeType(mimeTypeMap)
}
