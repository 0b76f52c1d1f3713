package fi.selbenix.maggio.library.news.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/** A file an article uses, fetched from [url] and kept under [localName]. */
data class NewsAsset(
    @SerializedName("url") val url: String? = null,
    @SerializedName("local_name") val localName: String? = null,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeString(localName)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NewsAsset> = object : Parcelable.Creator<NewsAsset> {
            override fun createFromParcel(parcel: Parcel) = NewsAsset(parcel.readString(), parcel.readString())

            override fun newArray(size: Int): Array<NewsAsset?> = arrayOfNulls(size)
        }
    }
}
