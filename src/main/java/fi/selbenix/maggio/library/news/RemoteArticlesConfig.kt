package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName

data class RemoteArticlesConfig(
    @SerializedName("download_base_url") val remoteArticlesDownloadBaseUrl: String,
)
