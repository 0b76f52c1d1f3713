package fi.selbenix.maggio.library.bookmarks

import com.google.gson.annotations.SerializedName
import java.net.URL

data class Bookmark(
    /**
     * Bookmark's description.
     */
    @SerializedName("description")
    val description: String,
    /**
     * UUID of the bookmarked issue.
     */
    @SerializedName("issue_uuid")
    val issueUuid: String,
    /**
     * Page number in which the bookmarked page is present.
     */
    @SerializedName("page_number")
    val pageNumber: Int,
    /**
     * Thumbnail's URL.
     */
    @SerializedName("thumbnail_url")
    val thumbnailUrl: URL?,
) {
    /**
     * Equality is the issue UUID plus page number only. Description and thumbnail URL are ignored,
     * so two bookmarks of the same page compare equal even if they are described differently.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        } else if (other !is Bookmark) {
            return false
        } else {
            return issueUuid == other.issueUuid && pageNumber == other.pageNumber
        }
    }

    // Must use the same fields as equals.
    override fun hashCode(): Int {
        return issueUuid.hashCode() * 31 + pageNumber
    }
}
