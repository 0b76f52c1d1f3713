package fi.selbenix.maggio.library.model

/**
 * How an open article is closed: with a close button, or with a back button titled with the
 * section's name.
 */
enum class ArticleCloseMode {
    CLOSE_BUTTON,
    SECTION_NAME,
}
