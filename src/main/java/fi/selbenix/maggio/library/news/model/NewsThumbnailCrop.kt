package fi.selbenix.maggio.library.news.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/** The part of the list image shown as the thumbnail, as fractions of the image size. */
data class NewsThumbnailCrop(
    @SerializedName("x") val x: Float = 0f,
    @SerializedName("y") val y: Float = 0f,
    @SerializedName("width") val width: Float = 1f,
    @SerializedName("height") val height: Float = 1f,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeFloat(x)
        dest.writeFloat(y)
        dest.writeFloat(width)
        dest.writeFloat(height)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NewsThumbnailCrop> = object : Parcelable.Creator<NewsThumbnailCrop> {
            override fun createFromParcel(parcel: Parcel) =
                NewsThumbnailCrop(parcel.readFloat(), parcel.readFloat(), parcel.readFloat(), parcel.readFloat())

            override fun newArray(size: Int): Array<NewsThumbnailCrop?> = arrayOfNulls(size)
        }
    }
}
