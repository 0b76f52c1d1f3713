/*
 * Holds a list image's caption and credit. Gson reads them from JSON through the SerializedName
 * keys, and they pass between Android components as a Parcelable.
 */
package fi.selbenix.maggio.library.news

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/** What the feed tells of an article's list image besides its URL. */
data class ArticleImageMetadata(
    @SerializedName("caption") val caption: String? = null,
    @SerializedName("credit") val credit: String? = null,
) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * createFromParcel reads in this same order, caption then credit. A new field must be written
     * and read at the same position in both.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(caption)
        dest.writeString(credit)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ArticleImageMetadata> = object : Parcelable.Creator<ArticleImageMetadata> {
            override fun createFromParcel(parcel: Parcel) = ArticleImageMetadata(parcel.readString(), parcel.readString())

            override fun newArray(size: Int): Array<ArticleImageMetadata?> = arrayOfNulls(size)
        }
    }
}
