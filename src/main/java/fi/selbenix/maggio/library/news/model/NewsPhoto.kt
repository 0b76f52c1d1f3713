package fi.selbenix.maggio.library.news.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.LocalAssetUrlInterceptor
import fi.selbenix.maggio.library.news.NewsArticleIdentification

/** A photo of an article's gallery; [localName] names its copy among the article's assets. */
data class NewsPhoto(
    @SerializedName("url") val url: String? = null,
    @SerializedName("caption") val caption: String? = null,
    @SerializedName("width") val width: Int = 0,
    @SerializedName("height") val height: Int = 0,
    @SerializedName("local_name") val localName: String? = null,
) : Parcelable {

    /**
     * True when [url] is this photo's remote URL or its local asset URL in the given article, whole
     * or relative to the article's base URL.
     */
    fun matchesUrl(url: String, article: NewsArticleIdentification): Boolean {
        if (this.url != null && this.url == url) return true
        val localName = localName ?: return false
        val articlePath = "/article/${LocalAssetUrlInterceptor.encode(article.publisherId)}/"
        return url.endsWith("app-assets/$localName") && (url.contains(articlePath) || !url.contains("://"))
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeString(caption)
        dest.writeInt(width)
        dest.writeInt(height)
        dest.writeString(localName)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NewsPhoto> = object : Parcelable.Creator<NewsPhoto> {
            override fun createFromParcel(parcel: Parcel) = NewsPhoto(
                parcel.readString(), parcel.readString(), parcel.readInt(), parcel.readInt(), parcel.readString()
            )

            override fun newArray(size: Int): Array<NewsPhoto?> = arrayOfNulls(size)
        }
    }
}
