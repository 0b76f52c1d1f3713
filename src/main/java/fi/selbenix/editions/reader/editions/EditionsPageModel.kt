package fi.selbenix.editions.reader.editions

import java.io.File

/**
 * One printed page: id is unique in the edition, pageNumber counts from 0, file is the page's file
 * (null when the edition has none for it). A crossword page can be filled in.
 */
data class EditionsPageModel(
    val id: String,
    val pageNumber: Int,
    val file: File?,
    val links: List<EditionsLink> = emptyList(),
    val isCrossword: Boolean = false,
)
