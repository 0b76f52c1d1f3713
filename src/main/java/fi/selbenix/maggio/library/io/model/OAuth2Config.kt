package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

/**
 * [editionsDownloadToken] names the OAuth2 token that authorizes edition downloads.
 */
data class OAuth2Config(
    @SerializedName("editions_download_token") val editionsDownloadToken: String?,
)
