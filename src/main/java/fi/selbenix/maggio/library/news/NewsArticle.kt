/*
 * Models one news feed article as read by Gson through the SerializedName keys, and moves it
 * between Android components as a Parcelable. Getters turn raw strings from the feed into enums,
 * colour ints and ids, with a fixed fallback when a value is missing or unknown. A few fields can
 * change after parsing: the publisher and index overrides, the child list, the source feed URL and
 * the raw values. writeToParcel and CREATOR.createFromParcel must write and read the fields in
 * exactly the same order, including the 1/0 presence markers and size prefixes.
 */
package fi.selbenix.maggio.library.news

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.maggio.library.news.model.NewsArticleType
import fi.selbenix.maggio.library.news.model.NewsAsset
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.news.model.NewsThumbnailCrop
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import java.net.URL
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * The order of the constructor parameters matters, because createFromParcel passes every value by
 * position. Where a feed value has a matching overridden value, the getters below use the override
 * first.
 */
data class NewsArticle(
    @SerializedName("publisher_id") val feedPublisherId: String?,
    var overriddenPublisherId: String? = null,
    @JvmField @SerializedName("date") val date: Date? = null,
    @SerializedName("updated_date") val updatedDate: Date? = null,
    @SerializedName("kicker") val kicker: String? = null,
    @SerializedName("section_title") val sectionTitle: String? = null,
    @SerializedName("section_id") private val sectionId: String? = null,
    @SerializedName("list_layout_style") val listLayoutStyle: String? = null,
    @SerializedName("layout") val layout: String? = null,
    @SerializedName("summary") val headlineSummary: String? = null,
    @JvmField @SerializedName("title") val title: String? = null,
    @SerializedName("photos") val photoGalleries: List<List<NewsPhoto>>? = null,
    @SerializedName("assets") val assets: List<NewsAsset>? = null,
    @SerializedName("list_group_title") val listGroupTitle: String? = null,
    @SerializedName("type") val type: String? = null,
    @SerializedName("status_label") val statusLabel: String? = null,
    @SerializedName("status_label_color") val statusLabelColorString: String? = null,
    @SerializedName("byline") val byline: String? = null,
    @SerializedName("metered_paywall") val meteredPaywallAccess: String? = null,

    @SerializedName("swipe_disabled")
    val swipeDisabled: Boolean = false,

    @SerializedName("background_color") val backgroundColorString: String? = null,
    @SerializedName("content_hash") val contentHash: String? = null,
    @SerializedName("parent") val parent: String? = null,
    @SerializedName("list_image_url") val listImageUrl: String? = null,
    @SerializedName("use_raw_list_image_url") val useRawListImageUrl: Boolean? = null,
    @SerializedName("thumbnail_crop") val thumbnailCrop: NewsThumbnailCrop? = null,
    @SerializedName("image_width") val imageWidth: Int = 0,
    @SerializedName("image_height") val imageHeight: Int = 0,
    @SerializedName("image_crop") val imageCrop: NewsImageCrop? = null,
    @SerializedName("collection_header_icon_asset") private val _collectionIconAsset: String? = null,
    @SerializedName("collection_header_title") val collectionTitle: String? = null,
    @SerializedName("collection_header_subtitle") private val _collectionSubtitle: String? = null,
    @SerializedName("children") var children: MutableList<NewsArticle>? = null,
    @SerializedName("impression_beacons") val impressionBeacons: List<URL>? = null,
    @SerializedName("external_browser_url") val externalBrowserUrl: URL? = null,
    @SerializedName("offline_enabled") val offlineEnabled: Boolean = false,
    @SerializedName("original_index") var feedOriginalIndex: Int? = null,
    var overriddenOriginalIndex: Int? = null,
    var sourceFeedUrl: String? = null,
    @SerializedName("image_metadata")
    val imageMetadata: ArticleImageMetadata? = null,
    var rawValues: Map<String, Any?>? = null
) : NewsItem, Parcelable {

    // toString gives the lowercase form, such as "no_access", which is the same as the strings
    // that meteredPaywallAccessType matches.
    enum class MeteredPaywallAccess {
        METERED,
        NO_ACCESS,
        FREE;

        override fun toString() = name.lowercase(Locale.ROOT)
    }

    // Turns the raw paywall string into an enum using exact, case-sensitive matches. A missing
    // value or "metered" gives METERED, and so does any other string, after a warning is logged;
    // for example, "FREE" logs a warning and returns METERED.
    val meteredPaywallAccessType: MeteredPaywallAccess
        get() {
            val meteredPaywallAccess = meteredPaywallAccess
            return if (null == meteredPaywallAccess || "metered" == meteredPaywallAccess) {
                MeteredPaywallAccess.METERED
            } else if ("no_access" == this.meteredPaywallAccess) {
                MeteredPaywallAccess.NO_ACCESS
            } else if ("free" == this.meteredPaywallAccess) {
                MeteredPaywallAccess.FREE
            } else {
                Log.warn("Unknown metered paywall access type, defaulting to metered: " + this.meteredPaywallAccess)
                MeteredPaywallAccess.METERED
            }
        }

    // Uppercases the raw type and looks up the enum constant with that name. If the lookup throws,
    // the error is logged and null falls through to NORMAL, so a missing type and an unknown type
    // both end up as NORMAL.
    val articleType: NewsArticleType
        get() {
            return type?.let {
                try {
                    NewsArticleType.valueOf(it.uppercase(Locale.ROOT))
                } catch (e: Exception) {
                    Log.error("Unsupported article type  ${this.type}")
                    null
                }
            } ?: NewsArticleType.NORMAL
        }

    // Creates the child list lazily and stores it on the article before adding. This way the first
    // child is kept in the list the article holds, not in a throwaway list.
    fun appendChild(article: NewsArticle) {
        val children = children ?: ArrayList()
        this.children = children
        children.add(article)
    }

    // Adds a "#" to the stored hex string, so "ff0000" becomes "#ff0000" and parses to opaque red.
    // Because this uses plain let and not ?.let, a null string becomes "#null", which fails to
    // parse, so the result is 0, a transparent colour.
    fun backgroundColor(): Int {
        return backgroundColorString.let {
            try {
                Color.parseColor("#$it")
            } catch (e: Exception) {
                0
            }
        }
    }

    // Follows the same rules as backgroundColor: a "#" is added, and a null or unparsable value
    // gives 0.
    fun statusLabelColor(): Int {
        return statusLabelColorString.let {
            try {
                Color.parseColor("#$it")
            } catch (e: Exception) {
                0
            }
        }
    }

    // Returns the icon only when the article has a collection title; otherwise it returns null
    // even if an icon was parsed.
    val collectionIconAsset: String?
        /** for collection articles only  */
        get() {
            collectionTitle ?: return null
            return _collectionIconAsset
        }

    // Follows the same rule as collectionIconAsset: without a collection title the subtitle is
    // null.
    val collectionSubtitle: String?
        /** for collection articles only  */
        get() {
            collectionTitle ?: return null
            return _collectionSubtitle
        }

    // Returns 0, so no special contents such as file descriptors are flagged.
    override fun describeContents(): Int {
        return 0
    }

    // Always reports ARTICLE for the NewsItem item type.
    override val itemType: NewsItem.NewsItemType
        get() = NewsItem.NewsItemType.ARTICLE

    /**
     * Gets the layout style name for the article in the feed view: the list layout style,
     * falling back to the layout, or null if neither is set.
     */
    val layoutStyle: String?
        get() = listLayoutStyle ?: layout

    /**
     * Gets the layout style for the articles in the feed view.
     */
    val listLayoutStyleType: NewsListCellLayoutStyle
        get() {
            // A FEATURE article always uses the FEATURED cell, whatever its layout strings say.
            if (NewsArticleType.FEATURE == articleType) {
                return NewsListCellLayoutStyle.FEATURED
            }

            // Uppercases the layout name and looks it up, so "large" matches a LARGE constant if
            // one exists. A name that matches no constant gives UNRECOGNIZED, and having no layout
            // name at all gives NONE.
            return layoutStyle?.let {
                try {
                    NewsListCellLayoutStyle.valueOf(it.uppercase(Locale.ROOT))
                } catch (e: Exception) {
                    NewsListCellLayoutStyle.UNRECOGNIZED
                }
            } ?: NewsListCellLayoutStyle.NONE
        }

    // Uses the overridden index before the feed index. A missing index is flagged through RAssert,
    // and the getter then returns 0.
    val originalIndex: Int
        get() {
            val index = overriddenOriginalIndex ?: feedOriginalIndex
            RAssert.assert(null != index)
            return index ?: 0
        }

    // Uses the overridden publisher id before the feed id. A missing id is flagged through
    // RAssert.
    val publisherId: String
        get() {
            val id = overriddenPublisherId ?: feedPublisherId
            RAssert.assert(id != null)
            // The random UUID is saved as the override, so later calls on this instance return the
            // same made-up id and do not create a new one each time.
            return id ?: UUID.randomUUID().toString().also {
                this.overriddenPublisherId = it
            }
        }

    // Every field is written in constructor order. Nullable lists and objects first write 1 or 0
    // as a presence marker, and lists then write their size, which lets the reader know how many
    // values to read.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(feedPublisherId)
        dest.writeString(overriddenPublisherId)
        dest.writeSerializable(date)
        dest.writeSerializable(updatedDate)
        dest.writeString(kicker)
        dest.writeString(sectionTitle)
        dest.writeString(sectionId)
        dest.writeString(listLayoutStyle)
        dest.writeString(layout)
        dest.writeString(headlineSummary)
        dest.writeString(title)

        // Galleries are nested lists: first the number of galleries is written, then for each
        // gallery its size followed by its photos.
        photoGalleries?.let { galleries ->
            dest.writeInt(1)
            dest.writeInt(galleries.size)
            for (gallery in galleries) {
                dest.writeInt(gallery.size)
                for (asset in gallery) {
                    // Each photo writes itself. The reader rebuilds it with NewsPhoto.CREATOR, so
                    // both sides depend on that class's own parcel format.
                    asset.writeToParcel(dest, flags)
                }
            }
        } ?: dest.writeInt(0)

        assets?.let { assets ->
            dest.writeInt(1)
            dest.writeInt(assets.size)
            for (asset in assets) {
                asset.writeToParcel(dest, flags)
            }
        } ?: dest.writeInt(0)

        dest.writeString(listGroupTitle)
        dest.writeString(type)
        dest.writeString(statusLabel)
        dest.writeString(statusLabelColorString)
        dest.writeString(byline)
        dest.writeString(meteredPaywallAccess)

        // The boolean is stored as an int, and the reader treats any value other than 0 as true.
        dest.writeInt(if (swipeDisabled) 1 else 0)

        dest.writeString(backgroundColorString)
        dest.writeString(contentHash)
        dest.writeString(parent)
        dest.writeString(listImageUrl)
        // The nullable Boolean takes two ints, a presence marker and then the value, so that null,
        // false and true can all be told apart.
        useRawListImageUrl?.let {
            dest.writeInt(1)
            dest.writeInt(if (it) 1 else 0)
        } ?: dest.writeInt(0)
        thumbnailCrop?.let {
            dest.writeInt(1)
            it.writeToParcel(dest, flags)
        } ?: dest.writeInt(0)
        dest.writeInt(imageWidth)
        dest.writeInt(imageHeight)
        imageCrop?.let {
            dest.writeInt(1)
            // Only the enum constant's name is written, and the reader turns it back into the enum
            // with valueOf.
            dest.writeString(it.name)
        } ?: dest.writeInt(0)
        dest.writeString(_collectionIconAsset)
        dest.writeString(collectionTitle)
        dest.writeString(_collectionSubtitle)
        children?.let { children ->
            dest.writeInt(1)
            dest.writeInt(children.size)
            for (child in children) {
                // Each child writes itself in full, so nested children are parcelled recursively.
                child.writeToParcel(dest, flags)
            }
        } ?: dest.writeInt(0)
        impressionBeacons?.let { beacons ->
            dest.writeInt(1)
            dest.writeInt(beacons.size)
            for (beacon in beacons) {
                // Each beacon URL is written as a Serializable, and the reader casts it back to
                // URL.
                dest.writeSerializable(beacon)
            }
        } ?: dest.writeInt(0)
        dest.writeSerializable(externalBrowserUrl)
        dest.writeInt(if (offlineEnabled) 1 else 0)
        feedOriginalIndex?.let {
            dest.writeInt(1)
            dest.writeInt(it)
        } ?: dest.writeInt(0)
        overriddenOriginalIndex?.let {
            dest.writeInt(1)
            dest.writeInt(it)
        } ?: dest.writeInt(0)
        dest.writeString(sourceFeedUrl)
        imageMetadata?.let {
            dest.writeInt(1)
            it.writeToParcel(dest, flags)
        } ?: dest.writeInt(0)
        // Each entry is written as a key string followed by writeValue. This only works for value
        // types that Parcel.writeValue supports.
        rawValues?.let {
            dest.writeInt(1)
            dest.writeInt(it.size)
            for ((k, v) in it) {
                dest.writeString(k)
                dest.writeValue(v)
            }
        } ?: dest.writeInt(0)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<NewsArticle> = object : Parcelable.Creator<NewsArticle> {

            // Reads the values in the same order that writeToParcel wrote them. A marker equal to
            // 1 means the optional value or list comes next.
            override fun createFromParcel(`in`: Parcel): NewsArticle {
                var photoGalleries: ArrayList<List<NewsPhoto>>? = null
                var assets: ArrayList<NewsAsset>? = null

                val feedPublisherId = `in`.readString()
                val overriddenPublisherId = `in`.readString()
                val date = `in`.readSerializable() as Date?
                val updatedDate = `in`.readSerializable() as Date?
                val kicker = `in`.readString()
                val sectionTitle = `in`.readString()
                val sectionId = `in`.readString()
                val listLayoutStyle = `in`.readString()
                val layout = `in`.readString()
                val headlineSummary = `in`.readString()
                val title = `in`.readString()
                if (`in`.readInt() == 1) {
                    val galleriesSize = `in`.readInt()
                    photoGalleries = ArrayList(galleriesSize)
                    for (i in 0 until galleriesSize) {
                        val gallerySize = `in`.readInt()
                        val gallery = ArrayList<NewsPhoto>(gallerySize)
                        for (j in 0 until gallerySize) {
                            val photo = NewsPhoto.CREATOR.createFromParcel(`in`)
                            gallery.add(photo)
                        }
                        photoGalleries.add(gallery)
                    }
                }
                if (`in`.readInt() == 1) {
                    val size = `in`.readInt()
                    assets = ArrayList(size)
                    for (i in 0 until size) {
                        val asset = NewsAsset.CREATOR.createFromParcel(`in`)
                        assets.add(asset)
                    }
                }
                val listGroupTitle = `in`.readString()
                val type = `in`.readString()
                val statusLabel = `in`.readString()
                val statusLabelColor = `in`.readString()
                val byline = `in`.readString()
                val meteredPaywallAccess = `in`.readString()

                val swipeDisabled = `in`.readInt() != 0

                val backgroundColor = `in`.readString()
                val contentHash = `in`.readString()
                val parent = `in`.readString()
                val listImageUrl = `in`.readString()
                // Two reads are needed here: the presence marker, and only then the actual
                // boolean.
                val useRawListImageUrl = if (`in`.readInt() == 1) `in`.readInt() != 0 else null
                val thumbnailCrop = if (`in`.readInt() == 1) NewsThumbnailCrop.CREATOR.createFromParcel(`in`) else null
                val imageWidth = `in`.readInt()
                val imageHeight = `in`.readInt()
                // The !! depends on writeToParcel always writing a name after a marker of 1.
                val imageCrop = if (`in`.readInt() == 1) NewsImageCrop.valueOf(`in`.readString()!!) else null
                val collectionHeaderIcon = `in`.readString()
                val collectionHeaderTitle = `in`.readString()
                val collectionHeaderSubtitle = `in`.readString()
                var children: ArrayList<NewsArticle>? = null
                if (`in`.readInt() == 1) {
                    val childrenSize = `in`.readInt()
                    children = ArrayList(childrenSize)
                    for (i in 0 until childrenSize) {
                        // Calls this same creator recursively, so each child reads its whole
                        // article layout before the next child starts.
                        val child = CREATOR.createFromParcel(`in`)
                        children.add(child)
                    }
                }
                var impressionBeacons: ArrayList<URL>? = null
                if (`in`.readInt() == 1) {
                    val impressionBeaconsSize = `in`.readInt()
                    impressionBeacons = ArrayList(impressionBeaconsSize)
                    for (i in 0 until impressionBeaconsSize) {
                        val url = `in`.readSerializable() as URL
                        impressionBeacons.add(url)
                    }
                }
                val externalBrowserUrl = `in`.readSerializable() as URL?
                val offlineEnabled = `in`.readInt() != 0
                val feedOriginalIndex = if (`in`.readInt() == 1) `in`.readInt() else null
                val overriddenOriginalIndex = if (`in`.readInt() == 1) `in`.readInt() else null
                val sourceFeedUrl = `in`.readString()
                // The test here is != 0 rather than == 1; both give the same result because the
                // writer only writes 1 or 0.
                val imageMetadata =
                    if (`in`.readInt() != 0) ArticleImageMetadata.CREATOR.createFromParcel(`in`) else null
                var rawValues: MutableMap<String, Any?>? = null
                if (`in`.readInt() == 1) {
                    val len = `in`.readInt()
                    // A LinkedHashMap keeps the entries in the order they were written.
                    rawValues = LinkedHashMap(len)
                    for (x in 0 until len) {
                        // Values are loaded with NewsArticle's class loader, so any custom types
                        // stored in the map are read with that loader.
                        rawValues[`in`.readString()!!] =
                            `in`.readValue(NewsArticle::class.java.classLoader)
                    }
                }
                // The arguments are matched by position. The local names statusLabelColor and
                // backgroundColor fill the statusLabelColorString and backgroundColorString
                // parameters.
                return NewsArticle(
                    feedPublisherId, overriddenPublisherId, date, updatedDate, kicker, sectionTitle, sectionId,
                    listLayoutStyle, layout, headlineSummary, title, photoGalleries, assets, listGroupTitle, type,
                    statusLabel, statusLabelColor, byline, meteredPaywallAccess, swipeDisabled, backgroundColor, contentHash, parent,
                    listImageUrl, useRawListImageUrl, thumbnailCrop, imageWidth, imageHeight, imageCrop, collectionHeaderIcon, collectionHeaderTitle, collectionHeaderSubtitle,
                    children, impressionBeacons, externalBrowserUrl, offlineEnabled, feedOriginalIndex, overriddenOriginalIndex, sourceFeedUrl,
                    imageMetadata, rawValues
                )
            }

            // Returns an array of the requested size with every element set to null.
            override fun newArray(size: Int): Array<NewsArticle?> {
                return arrayOfNulls(size)
            }
        }
    }
}
