package fi.selbenix.editions.reader.editions

/**
 * What one swipe of the reader shows: one or two pages side by side, or an ad.
 */
sealed class EditionsSpreadModel {
    abstract val id: String

    /**
     * The page a bookmark of this spread names; an ad has none.
     */
    abstract val pageForBookmark: EditionsPageModel?

    data class Pages(val pages: List<EditionsPageModel>) : EditionsSpreadModel() {
        override val id: String
            get() = pages.first().id

        override val pageForBookmark: EditionsPageModel?
            get() = pages.firstOrNull()
    }

    data class Ad(override val id: String, val ad: EditionsAd) : EditionsSpreadModel() {
        override val pageForBookmark: EditionsPageModel?
            get() = null
    }
}
