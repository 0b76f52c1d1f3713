package fi.selbenix.editions.reader.editions

/**
 * An edition as the reader shows it: its id (a UUID string), title and table of contents.
 */
data class LegacyEdition(
    val id: String,
    val title: String,
    val articles: List<LegacyArticle>,
)
