/*
 * Holds the article browser's colors, flags and close mode, and makes them Parcelable so they can
 * travel in an Android Parcel. writeToParcel writes the fields in constructor order, and
 * CREATOR.createFromParcel reads them back in that same order, so the two must always change
 * together. Booleans travel as the ints 1 or 0, and each ColorGroup is written as a nested
 * parcelable.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable

import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.model.ArticleCloseMode

/**
 * Display configuration for the article browser.
 *
 * @param showArticleCounter Whether the article browser shows the article counter
 * @param articleCloseModeRawValue Raw name of the [ArticleCloseMode] used to close an article
 */
data class NewsArticlesDisplayConfiguration(
    val articleBrowserBackgroundColor: ColorGroup,
    val articleBrowserTintColor: ColorGroup,
    val articleBrowserForegroundColor: ColorGroup,
    val articleBrowserDividerColor: ColorGroup,
    val showArticleCounter: Boolean,
    val paymeterBackgroundColor: ColorGroup,
    val paymeterTextColor: ColorGroup,
    val articleCloseModeRawValue: String,
    val allowWebViewUserZoom: Boolean,
    val ignoreSystemTextSize: Boolean
) : Parcelable {

    /**
     * Parsed on every read rather than stored. The raw value is uppercased and matched by enum
     * name, so "foo" is looked up as "FOO". valueOf throws IllegalArgumentException when no
     * constant has that name.
     */
    val articleCloseMode: ArticleCloseMode
        get() = ArticleCloseMode.valueOf(articleCloseModeRawValue.uppercase())

    companion object {
        // Android looks up CREATOR by reflection, and @JvmField exposes it as a static field, so
        // it is used even though no Kotlin code references it.
        @Suppress("unused")
        @JvmField
        val CREATOR = object : Parcelable.Creator<NewsArticlesDisplayConfiguration> {
            // Reads must mirror writeToParcel exactly. Each !! throws if a color group or the
            // close-mode string comes back null, and any nonzero int counts as true.
            override fun createFromParcel(parcel: Parcel): NewsArticlesDisplayConfiguration =
                NewsArticlesDisplayConfiguration(
                    parcel.readParcelable<ColorGroup>(NewsArticlesDisplayConfiguration::class.java.classLoader)!!,
                    parcel.readParcelable<ColorGroup>(NewsArticlesDisplayConfiguration::class.java.classLoader)!!,
                    parcel.readParcelable<ColorGroup>(NewsArticlesDisplayConfiguration::class.java.classLoader)!!,
                    parcel.readParcelable<ColorGroup>(NewsArticlesDisplayConfiguration::class.java.classLoader)!!,
                    parcel.readInt() != 0,
                    parcel.readParcelable<ColorGroup>(NewsArticlesDisplayConfiguration::class.java.classLoader)!!,
                    parcel.readParcelable<ColorGroup>(NewsArticlesDisplayConfiguration::class.java.classLoader)!!,
                    parcel.readString()!!,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0
                )

            // Returns an array of nulls for the framework to fill.
            override fun newArray(size: Int): Array<NewsArticlesDisplayConfiguration?> = arrayOfNulls(size)
        }
    }

    /**
     * 0 means no file descriptors or other special objects are contained.
     */
    override fun describeContents(): Int = 0

    /**
     * This order is the wire format. Adding, removing or reordering a write without the matching
     * change in createFromParcel shifts every later read.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeParcelable(articleBrowserBackgroundColor, flags)
        writeParcelable(articleBrowserTintColor, flags)
        writeParcelable(articleBrowserForegroundColor, flags)
        writeParcelable(articleBrowserDividerColor, flags)
        writeInt(if (showArticleCounter) 1 else 0)
        writeParcelable(paymeterBackgroundColor, flags)
        writeParcelable(paymeterTextColor, flags)
        writeString(articleCloseModeRawValue)
        writeInt(if (allowWebViewUserZoom) 1 else 0)
        writeInt(if (ignoreSystemTextSize) 1 else 0)
    }
}
