/*
 * Records an article-shared analytics event that names the package the user picked in the share
 * chooser, together with the article last passed to setCurrentArticle. That article sits in a
 * volatile companion field, so it must be set before the chooser reports back; until one is set,
 * broadcasts are ignored.
 */
package fi.selbenix.maggio.library.news.analytics

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle

/**
 * Told by the share chooser which app the user shared the current article to; records it.
 */
class ArticleShareIntentReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val article = currentArticle ?: return
        // From API 33 the typed getParcelableExtra is used; older versions fall back to the
        // deprecated untyped call.
        val component = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT)
        }
        val event = Event.create(EVENT_ARTICLE_SHARED)
            .withAttribute("ShareTarget", component?.packageName ?: "unknown")
        LibraryAnalytics.write(libraryEventWithArticleParameters(event, article))
    }

    companion object {
        internal const val EVENT_ARTICLE_SHARED = "Article: shared"

        /**
         * Volatile, so a value written from any thread is seen by onReceive.
         */
        @Volatile
        private var currentArticle: NewsArticleFeedArticle? = null

        fun setCurrentArticle(article: NewsArticleFeedArticle) {
            currentArticle = article
        }
    }
}
