package fi.selbenix.editions.reader.editions.analytics

import fi.selbenix.editions.reader.editions.EditionsPageModel

/**
 * Hears that the user started on the page's crossword.
 */
fun interface AnalyticsCollector {
    fun collect(page: EditionsPageModel)
}
