package fi.selbenix.editions.reader.editions

import java.util.UUID

/**
 * A table-of-contents entry: pageNumber is the printed page number (counted from 1) the article
 * starts on, filePaths the article's files in the edition folder.
 */
data class LegacyArticle(
    val title: String?,
    val kicker: String?,
    val author: String?,
    val shortDescription: String?,
    val pageNumber: String,
    val filePaths: List<String>,
    val uuid: UUID = UUID.randomUUID(),
)
