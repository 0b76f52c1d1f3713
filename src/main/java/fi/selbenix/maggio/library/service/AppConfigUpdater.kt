package fi.selbenix.maggio.library.service

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactoryInterface
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.io.model.AppConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CancellationException

/**
 * Fetches the app config from the distribution service at
 * `<distributionServiceEndpoint><packageName>/appconfig.json`, asking with the stored ETag, and the
 * asset pack whose manifest is `<distributionServiceEndpoint><packageName>/assetpack/manifest.json`
 * (file URLs relative to it). A new config is stored in [userProfile] only once the asset pack is
 * in place, so config and pack change together.
 */
class AppConfigUpdater(
    context: Context,
    private val packageName: String,
    private val userProfile: UserProfile,
    private val distributionServiceEndpoint: String,
    private val urlAsyncFactory: UrlAsyncFactoryInterface,
    private val assetPackDownloader: AssetPackDownloader,
) {
    sealed class Result {
        /** A new config is stored. */
        data object Updated : Result()

        /** The service answered that the stored config is current. */
        data object NotUpdated : Result()

        /**
         * No new config: [httpStatusCode] is the service's error answer, or null when there was
         * none or the asset pack did not arrive.
         */
        data class Failed(val httpStatusCode: Int?) : Result()
    }

    private val appConfigUrl: URL
        get() = URL("$distributionServiceEndpoint$packageName/appconfig.json")

    private val assetPackManifestUrl: String
        get() = "$distributionServiceEndpoint$packageName/assetpack/manifest.json"

    /**
     * Call on the main thread.
     */
    suspend fun updateAppConfigAndAssetPack(): Result {
        val headers = userProfile.appConfigETag?.let { mapOf("If-None-Match" to it) }
        val response = try {
            urlAsyncFactory.makeMemory(UrlDownloadRequest(appConfigUrl, headers))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.warn(e)
            return Result.Failed(null)
        }

        return when (response.statusCode) {
            HttpURLConnection.HTTP_NOT_MODIFIED -> {
                if (assetPackDownloader.download(assetPackManifestUrl)) Result.NotUpdated else Result.Failed(null)
            }
            HttpURLConnection.HTTP_OK -> {
                val json = response.bytes.decodeToString()
                val appConfig = try {
                    AppConfig.fromJson(json)
                } catch (e: Exception) {
                    Log.warn(e)
                    return Result.Failed(response.statusCode)
                }
                if (assetPackDownloader.download(assetPackManifestUrl)) {
                    userProfile.setAppConfig(json, appConfig, response.responseHeader("ETag"))
                    Result.Updated
                } else {
                    Result.Failed(null)
                }
            }
            else -> Result.Failed(response.statusCode)
        }
    }
}
