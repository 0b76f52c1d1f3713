/*
 * Holds the three edition lists shown by the latest-editions screen, one list per card.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import fi.selbenix.editions.Edition

internal data class LatestEditionsContent(
    val main: List<Edition>,
    val secondaryDateOnly: List<Edition>,
    val secondary: List<Edition>,
)
