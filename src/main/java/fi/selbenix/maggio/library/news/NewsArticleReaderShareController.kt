/*
 * Opens the system share sheet for a news article. share looks up the optional news networking
 * provider, fetches the feed article by publisher id and content hash, and passes it on.
 * shareWithArticleFeedArticle builds a plain-text send intent and wraps it in a chooser whose
 * callback broadcast goes to ArticleShareIntentReceiver.
 */
package fi.selbenix.maggio.library.news

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.onShareSheetOpen
import fi.selbenix.maggio.library.news.analytics.ArticleShareIntentReceiver

fun share(articleId: NewsArticleIdentification, context: Context) {
    // With no networking, nothing is fetched or shown; fetch errors are only logged.
    Provider.asyncOptionalSingle { newsNetworking }
        .subscribeBy(onSuccess = { (networking) ->
            networking?.articleFeedArticle(articleId.publisherId, articleId.contentHash)
                ?.map { it.article }
                ?.subscribeBy(
                    { Log.warn("Failed to fetch article for $articleId: $it") },
                    { article -> shareWithArticleFeedArticle(article, context) },
                )
        })
}

fun shareWithArticleFeedArticle(
    article: NewsArticleFeedArticle,
    context: Context,
) {
    // If there is no share link, we just give up.
    if (article.shareLinkUrl.isNullOrEmpty()) return

    Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"

        val text = "${article.title}\n\n${article.shareLinkUrl}"
        putExtra(Intent.EXTRA_SUBJECT, article.title)
        putExtra(Intent.EXTRA_TEXT, text)
    }.let { sharingIntent ->
        onShareSheetOpen(article)
        // This is stored before the chooser opens, because the callback intent carries no article
        // data.
        ArticleShareIntentReceiver.setCurrentArticle(article)
        val callbackIntent = Intent(context, ArticleShareIntentReceiver::class.java).let {
            // FLAG_MUTABLE lets the chooser add the picked target to the broadcast.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            PendingIntent.getBroadcast(context, 0, it, flags)
        }
        val intent = Intent.createChooser(sharingIntent, null, callbackIntent.intentSender)
        context.startActivity(intent)
    }
}
