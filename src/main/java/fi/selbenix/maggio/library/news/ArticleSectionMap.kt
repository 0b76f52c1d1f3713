package fi.selbenix.maggio.library.news

/** Section title -> publisher ids of the articles in it. */
class ArticleSectionMap(private val articlesBySection: Map<String, Set<String>>) {

    /** The first section holding the article, or null. */
    fun sectionForArticle(publisherId: String): String? =
        articlesBySection.entries.firstOrNull { publisherId in it.value }?.key

    companion object {
        fun empty() = ArticleSectionMap(emptyMap())
    }
}
