package fi.selbenix.editions.internal

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.R
import java.net.URL

/**
 * Fetches the editions appconfig of [appId] from `<richie_editions_appconfig_url><appId>.json`
 * (a string resource) into [appconfigStore], asking with the last ETag (kept in [preferences]) so
 * an unchanged config is not sent again. Offline, or when the fetch fails, the stored config
 * stays. The completion runs on the main thread in every case.
 */
class AppConfigUpdater<T>(
    private val context: Context,
    private val appId: String,
    appdataNetworking: AppdataNetworking,
    private val urlDownloadQueue: IUrlDownloadQueue,
    private val appconfigStore: AppconfigStore<T>,
    private val preferences: SharedPreferences,
    private val networkStateProvider: NetworkStateProvider,
) {
    fun updateAppConfig(completion: () -> Unit) {
        if (!networkStateProvider.isInternetConnectionAvailable()) {
            completion()
            return
        }
        val url = URL(context.getString(R.string.richie_editions_appconfig_url) + "$appId.json")
        val download = urlDownloadQueue.urlDownloadFactory.downloadToMemory(url)
        preferences.getString(ETAG_KEY, null)?.let { download.setRequestHeader("If-None-Match", it) }
        download.listener = object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                val json = download.responseAsUTF8String
                if (success && download.httpStatusCode == 200 && json != null) {
                    appconfigStore.store(json)
                    preferences.edit().putString(ETAG_KEY, download.etag).apply()
                } else if (!success || download.httpStatusCode != 304) {
                    Log.warn("Editions appconfig update failed: ${download.httpStatusCode} $exception")
                }
                completion()
            }
        }
        urlDownloadQueue.queueDownload(download)
    }

    private companion object {
        const val ETAG_KEY = "appconfig_etag"
    }
}
