/*
 * Tracks article page views. On each navigation it first sends the event left over from the
 * previous page. It then writes an "Article: page view started" event and keeps an "Article: page
 * view" event pending until the page is left. The pending Single and its start time are the shared
 * state: addEvent sets them, and sendPendingEvent clears them after measuring the time on the page
 * and attaching it as PageViewDuration. Navigation callbacks run on a background executor, and the
 * object's monitor guards the pending state across those tasks and onClose.
 */
package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.ui.NavigationSource
import io.reactivex.Single

import java.util.concurrent.TimeUnit

internal class PageViewAnalyticsEventWriter: PageViewEventListener {

    /**
     * Navigation callbacks post their work here, so they return without doing the analytics work
     * themselves.
     */
    private val backgroundExecutor = ExecutorPool.cpuExecutor

    /**
     * At most one page view waits here at a time; null means nothing is pending.
     */
    private var pendingPageViewEvent: Single<Event>? = null
    /**
     * Set from System.nanoTime when a page view starts; 0 marks that no duration can be measured
     * and makes sendPendingEvent skip sending.
     */
    private var pendingPageViewEventStartTime: Long = 0

    private fun addEvent(
        identification: NewsArticleIdentification,
        source: NavigationSource,
        gesture: Gesture,
        section: String,
        paymeterRemainingCount: Int,
        paymeterConsumedCount: Int,
        freeArticlesForPeriod: Int,
        paymeterConsumed: Boolean,
    ) {
        // The timer starts before the events are built, so the later duration includes the time
        // spent in this method.
        pendingPageViewEventStartTime = System.nanoTime()

        val event = Event.create("Article: page view started")
            .withAttribute(
                "Gesture", gesture.value
            ).withAttribute(
                "NavigationSource",
                source.stringRepresentation().lowercase()
            ).withAttribute(
                "Section",
                section
            ).withAttribute(
                "PaymeterRemainingCount",
                paymeterRemainingCount
            ).withAttribute(
                "PaymeterConsumedCount",
                paymeterConsumedCount
            ).withAttribute(
                "FreeArticlesForPeriod",
                freeArticlesForPeriod
            ).withAttribute(
                "PaymeterConsumed",
                paymeterConsumed
            )

        if (source is NavigationSource.PushNotification) {
            event.setAttribute("push_notification", source.data)
        }

        // The started event is subscribed right away, so it is written as soon as its article
        // lookup succeeds; a failure is only logged.
        libraryEventWithArticleParameters(
            event,
            identification.publisherId,
            identification.contentHash,
        ).subscribeBy(
            onError = { error ->
                Log.warn("Failed to create event for $identification: $error")
            },
            onSuccess = { evt ->
                LibraryAnalytics.write(evt)
            }
        )

        // Same attributes as the started event except push_notification. Its article lookup is
        // stored, not run, until the page is left.
        val pageViewEvent = Event.create("Article: page view")
            .withAttribute(
                "Gesture", gesture.value
            ).withAttribute(
                "NavigationSource",
                source.stringRepresentation().lowercase()
            ).withAttribute(
                "Section",
                section
            ).withAttribute(
                "PaymeterRemainingCount",
                paymeterRemainingCount
            ).withAttribute(
                "PaymeterConsumedCount",
                paymeterConsumedCount
            ).withAttribute(
                "FreeArticlesForPeriod",
                freeArticlesForPeriod
            ).withAttribute(
                "PaymeterConsumed",
                paymeterConsumed
            )

        // onNavigatedToPage calls sendPendingEvent just before this, which normally clears the
        // field; if one is still stored, the old event is kept and the new one is dropped.
        if (pendingPageViewEvent != null) {
            // A previous page view event has not been sent yet
            Log.error("Have an existing pending page view event $pendingPageViewEvent, not storing a new one")
        } else {
            pendingPageViewEvent = libraryEventWithArticleParameters(
                pageViewEvent,
                identification.publisherId,
                identification.contentHash,
            )
        }

    }

    @Synchronized
    private fun sendPendingEvent() {
        // Both a pending event and a nonzero start time are needed; otherwise nothing is sent and
        // the state stays as it is.
        val event = pendingPageViewEvent ?: return
        if (pendingPageViewEventStartTime == 0L) {
            return
        }

        // Duration is truncated to whole seconds and measured now, not when the lookup finishes: a
        // start 2,900,000,000 ns ago gives 2, and anything under a second gives 0.
        val length = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - pendingPageViewEventStartTime)

        // The event is written once its article lookup finishes.
        event.subscribeBy(
            onError = { error ->
                Log.warn("Failed to create page view event: $error")
            },
            onSuccess = { evt ->
                val pageViewEvent = evt.withAttribute(
                    "PageViewDuration",
                    length
                )

                LibraryAnalytics.write(pageViewEvent)
            }
        )
        // State is cleared right after subscribing, without waiting for the lookup, so the next
        // page starts with no pending event even if this one later fails.
        pendingPageViewEvent = null
        pendingPageViewEventStartTime = 0L
    }

    override fun onClose() {
        sendPendingEvent()
    }

    override fun onNavigatedToPage(
        article: NewsArticleIdentification,
        navigationSource: NavigationSource,
        gesture: Gesture,
        section: String,
        paymeterRemainingCount: Int,
        paymeterConsumedCount: Int,
        freeArticlesForPeriod: Int,
        paymeterConsumed: Boolean,
    ) {
        backgroundExecutor.execute {
            // Takes the same monitor as the @Synchronized sendPendingEvent, so flushing the old
            // page and storing the new one happen as one step that onClose cannot interleave; the
            // nested lock is reentrant.
            synchronized(this) {
                sendPendingEvent()
                addEvent(
                    article,
                    navigationSource,
                    gesture,
                    section,
                    paymeterRemainingCount,
                    paymeterConsumedCount,
                    freeArticlesForPeriod,
                    paymeterConsumed
                )
            }
        }
    }

    override fun onNavigatedToPageWithOverlay(article: NewsArticleIdentification) {
        backgroundExecutor.execute {

            // Ends the running page view before the overlay is shown; no new page view is stored,
            // so no duration is tracked while the overlay is displayed.
            sendPendingEvent()
            val event = libraryEventWithArticleParameters(
                Event.create("Paymeter overlay: Display"),
                article.publisherId,
                article.contentHash
            )

            // Only sendPendingEvent holds the lock in this task; this write hands the Single to
            // LibraryAnalytics without subscribing to it here.
            LibraryAnalytics.write(event)
        }
    }
}
