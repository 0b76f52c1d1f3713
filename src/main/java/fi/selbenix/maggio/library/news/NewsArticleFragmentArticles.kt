package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.Provider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The pages of an article swiper: articles and slot ads, and how the list changes. */
abstract class NewsArticleFragmentArticles {
    sealed class Event {
        object StateUpdated : Event()
        class EntriesAdded(val indexes: List<Int>) : Event()
        class EntryRemoved(val index: Int) : Event()
    }

    sealed class SwiperEntry {
        abstract val isSlotAd: Boolean

        /** The article's description; null for a slot ad. */
        abstract suspend fun articleFeedArticle(): NewsArticleFeedArticle?

        class Article(val article: NewsArticleIdentification) : SwiperEntry() {
            override val isSlotAd = false

            override suspend fun articleFeedArticle(): NewsArticleFeedArticle? {
                val networking = Provider.async?.newsNetworking ?: return null
                return networking.articleFeedArticle(article.publisherId, article.contentHash).valueOrThrow().article
            }
        }

        class SlotAd(val slotName: String) : SwiperEntry() {
            override val isSlotAd = true

            override suspend fun articleFeedArticle(): NewsArticleFeedArticle? = null
        }
    }

    abstract val entries: List<SwiperEntry>

    abstract fun setSendEvent(sendEvent: (Event) -> Unit)

    /** The tab whose feed the article was opened from, or null. */
    abstract fun tabIdForArticle(article: NewsArticleFeedArticle): String?

    fun articleIndex(predicate: (NewsArticleIdentification) -> Boolean): Int? =
        entries.indexOfFirst { it is SwiperEntry.Article && predicate(it.article) }.takeIf { it >= 0 }

    /** The entry of the article; a content hash is compared only when both sides have one. */
    fun articleIndex(identification: NewsArticleIdentification): Int? = articleIndex {
        it.publisherId == identification.publisherId &&
            (it.contentHash == null || identification.contentHash == null || it.contentHash == identification.contentHash)
    }
}

/**
 * The swiper's pages as the article sequence source computes them; until it has, the source
 * article alone.
 */
class NewsArticleFragmentArticlesSwiper2(
    private val source: NewsArticleSequenceJavaScriptSource,
    sourceArticle: NewsArticleIdentification,
    scope: CoroutineScope,
) : NewsArticleFragmentArticles() {

    override var entries: List<SwiperEntry> = listOf(SwiperEntry.Article(sourceArticle))
        private set

    private var sendEvent: ((Event) -> Unit)? = null

    init {
        scope.launch {
            val sequence = source.sequence()
            val sourceIndex = sequence.indexOfFirst {
                it is SwiperEntry.Article && it.article.publisherId == sourceArticle.publisherId
            }
            if (sequence.isEmpty() || sourceIndex < 0) {
                sendEvent?.invoke(Event.StateUpdated)
                return@launch
            }
            entries = sequence
            // The source article was the only page, so every other entry is a new page.
            val added = sequence.indices.filter { it != sourceIndex }
            sendEvent?.invoke(if (added.isEmpty()) Event.StateUpdated else Event.EntriesAdded(added))
        }
    }

    override fun setSendEvent(sendEvent: (Event) -> Unit) {
        this.sendEvent = sendEvent
        sendEvent(Event.StateUpdated)
    }

    override fun tabIdForArticle(article: NewsArticleFeedArticle): String? = source.tabId
}
