package fi.selbenix.editions.reader.model

import java.io.File

/**
 * One page of an issue: its index, its file, and the ad it shows when it is an ad page.
 */
class Page(
    val issue: Issue,
    val index: Int,
    val file: File?,
    val adID: String?,
)
