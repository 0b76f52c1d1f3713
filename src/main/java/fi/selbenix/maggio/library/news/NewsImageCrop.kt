package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName

/** Which part of the image a cropped image view keeps. */
enum class NewsImageCrop {
    @SerializedName("center") CENTER,
    @SerializedName("top") TOP,
    @SerializedName("bottom") BOTTOM,
    @SerializedName("none") NONE,
}
