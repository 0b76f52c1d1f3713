package fi.selbenix.maggio.library.bookmarks

import com.google.gson.annotations.SerializedName

/**
 * The URL is nullable, and Gson leaves it null when "url" is absent.
 */
data class BookmarksConfiguration(
    @SerializedName("url")
    /**
     * Web url to get bookmarks.
     */
    val url: String?,
)
