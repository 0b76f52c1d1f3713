/*
 * Holds parsed articles in memory with the time each was cached, and trims them by count or by
 * age. Each trimming method builds a new map of the surviving entries and swaps it in, rather than
 * removing entries in place.
 */
package fi.selbenix.maggio.library.news

// Implements a simple cache for parsed articles using a dictionary. Each article
// is indexed by a key consisting of the publisher ID and content hash.
internal class ArticleCache {
    private var articles = mutableMapOf<CacheKey, CachedArticle>()

    fun article(key: CacheKey): CachedArticle? {
        return articles[key]
    }

    fun store(key: CacheKey, article: CachedArticle) {
        articles[key] = article
    }

    fun limitSize(size: Int) {
        if (articles.size <= size) {
            return
        }

        // Sorts keys oldest first and drops size / 2 of them, counted from the limit rather than
        // the current count. For example, 10 entries with limit 6 drop the 3 oldest and keep 7.
        val keys = articles
            .keys
            .sortedBy { articles[it]!!.cacheTime }
            .drop(size / 2)

        val result = mutableMapOf<CacheKey, CachedArticle>()
        for (key in keys) {
            result[key] = articles[key]!!
        }
        articles = result
    }

    fun removeArticlesCreatedBeforeCutoff(cutoff: Long) {
        val result = mutableMapOf<CacheKey, CachedArticle>()
        for ((key, article) in articles) {
            if (article.cacheTime >= cutoff) {
                result[key] = article
            }
        }
        articles = result
    }

    fun removeArticlesOlderThan(maximumAge: Long, now: Long) {
        // With now 1000 and maximumAge 300 the cutoff is 700, so an entry cached at exactly 700 is
        // kept.
        removeArticlesCreatedBeforeCutoff(cutoff = now - maximumAge)
    }

    data class CachedArticle(
        val cacheTime: Long,
        val article: NewsNetworkingArticleData,
    )

    data class CacheKey(
        val publisherId: String,
        val contentHash: String,
    )
}
