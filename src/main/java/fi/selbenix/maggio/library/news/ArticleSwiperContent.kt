/*
 * Carries a section's article list, its title and an optional content file path across Android
 * parcels.
 */
package fi.selbenix.maggio.library.news

import android.os.Parcel
import android.os.Parcelable

public data class ArticleSwiperContent(
    val articles: List<NewsArticle>,
    val sectionTitle: String,
    var contentFilePath: String? = null,
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * Writes the article count first, then each article, then the title and the path.
     * createFromParcel reads in exactly this order, so any change must be made in both places.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(articles.size)
        for (article in articles) {
            article.writeToParcel(dest, flags)
        }
        dest.writeString(sectionTitle)
        dest.writeString(contentFilePath)
    }

    public companion object {

        @JvmField
        public val CREATOR: Parcelable.Creator<ArticleSwiperContent> = object : Parcelable.Creator<ArticleSwiperContent> {
            override fun createFromParcel(parcel: Parcel): ArticleSwiperContent {
                val size = parcel.readInt()
                val articles = ArrayList<NewsArticle>(size)
                var i = 0
                while (i < size) {
                    articles.add(NewsArticle.CREATOR.createFromParcel(parcel))
                    i += 1
                }

                // The title is written from a non-null field, so it is read back with a non-null
                // assertion. contentFilePath may come back null.
                val sectionTitle = parcel.readString()!!
                val contentFilePath = parcel.readString()

                return ArticleSwiperContent(
                    articles = articles,
                    sectionTitle = sectionTitle,
                    contentFilePath = contentFilePath,
                )
            }

            override fun newArray(size: Int): Array<ArticleSwiperContent?> = arrayOfNulls(size)
        }
    }
}
