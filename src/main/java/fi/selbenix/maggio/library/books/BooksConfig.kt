package fi.selbenix.maggio.library.books

import com.google.gson.annotations.SerializedName

/**
 * The book library's settings; [detailView] sets the detail view's background and placeholder
 * cover size.
 */
data class BooksConfig(
    @SerializedName("detail_view") val detailView: DetailView?,
) {
    data class DetailView(
        @SerializedName("show_blurred_background") val showBlurredBackground: Boolean?,
        @SerializedName("default_cover_width") val defaultCoverWidth: Number?,
        @SerializedName("default_cover_height") val defaultCoverHeight: Number?,
    )
}
