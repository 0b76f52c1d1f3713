package fi.selbenix.editions.reader.editions

/**
 * An edition opened in the reader: its pages in order and the edition's own ad pages, each shown
 * after the page index it is keyed by.
 */
data class EditionsReaderModel(
    val edition: LegacyEdition,
    val pages: List<EditionsPageModel>,
    val staticAds: Map<Int, EditionsAd> = emptyMap(),
) {
    /**
     * The spreads in reading order. With two-page spreads the first page stands alone, as a cover
     * does, and the rest go in pairs. Ads keyed by page index go after the spread holding that page.
     */
    fun spreads(twoPageSpreads: Boolean, ads: Map<Int, EditionsAd> = staticAds): List<EditionsSpreadModel> {
        val groups = if (twoPageSpreads && pages.size > 1) {
            listOf(pages.take(1)) + pages.drop(1).chunked(2)
        } else {
            pages.map { listOf(it) }
        }
        return groups.flatMap { group ->
            val spread = EditionsSpreadModel.Pages(group)
            val groupAds = group.mapNotNull { page -> ads[page.pageNumber]?.let { page.pageNumber to it } }
            listOf(spread) + groupAds.map { (index, ad) -> EditionsSpreadModel.Ad("ad-$index", ad) }
        }
    }
}
