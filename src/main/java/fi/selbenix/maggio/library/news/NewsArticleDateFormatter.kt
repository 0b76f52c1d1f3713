/*
 * Builds an article's date line. When both dates format and their texts differ, the localised
 * placeholder gets the publication date and then the update date. Otherwise only the publication
 * text is returned, which is null if that date does not format.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.StringProvider

internal class NewsArticleDateFormatter(
    private val dateFormatter: DateFormatter,
    private val stringProvider: StringProvider,
) : NewsArticleDateFormatting {
    override fun formatDate(article: NewsArticle): String? {
        val publicationDate = dateFormatter.getFormattedDate(article.date)
        val updatedDate = dateFormatter.getFormattedDate(article.updatedDate)

        return if (publicationDate != null && updatedDate != null && publicationDate != updatedDate) {
            stringProvider.getString(
                R.string.ui_article_news_updated_data_placeholder,
                publicationDate,
                updatedDate,
            )
        } else {
            publicationDate
        }
    }
}
