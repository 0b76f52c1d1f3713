package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.DownloadInfoException
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Asks the issue-metadata server ([catalogUrl], appconfig's editions_issue_metadata_url) where an
 * edition's files are, for the user's token: GET
 * `<catalogUrl>/<token>/<edition id>.json?variants=<supported variants, best first>`, answered
 * with `{"manifest_url": <the edition's file manifest, absolute or relative>, "size": <bytes>}`.
 * A token without rights to the edition is answered with 401, 403 or 404, which gives
 * [DownloadInfoException.NoEntitlements], as does having no token.
 */
class DownloadInfoProvider(
    private val catalogUrl: URL,
    val appdataNetworking: AppdataNetworking,
    private val tokenProvider: TokenProvider,
    private val supportedVariants: List<String>,
) {
    class DownloadInfo(val manifestUrl: URL, val totalBytes: Long)

    @Serializable
    private class Response(
        @SerialName("manifest_url") val manifestUrl: String,
        val size: Long,
    )

    suspend fun downloadInfo(editionId: UUID): DownloadInfo {
        val token = suspendCancellableCoroutine<String?> { continuation ->
            tokenProvider.token(TokenProvider.RequestReason.EDITION_DOWNLOAD, TokenProvider.TokenRequestTrigger.USER_ACTION) {
                continuation.resume(it)
            }
        } ?: throw DownloadInfoException.NoEntitlements
        val url = URL(
            catalogUrl.toString().trimEnd('/') + "/" + URLEncoder.encode(token, "UTF-8") + "/$editionId.json?variants=" +
                URLEncoder.encode(supportedVariants.joinToString(","), "UTF-8")
        )
        val response = UrlAsyncFactory(appdataNetworking).makeMemory(UrlDownloadRequest(url))
        return when (response.statusCode) {
            200 -> {
                val info = JsonSerialization.default.decodeFromString(Response.serializer(), response.bytes.toString(Charsets.UTF_8))
                DownloadInfo(URL(url, info.manifestUrl), info.size)
            }
            401, 403, 404 -> throw DownloadInfoException.NoEntitlements
            else -> throw DownloadInfoException.Failed("The issue metadata server answered ${response.statusCode}")
        }
    }
}
