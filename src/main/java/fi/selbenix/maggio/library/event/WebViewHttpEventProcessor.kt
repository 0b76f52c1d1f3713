package fi.selbenix.maggio.library.event

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.news.analytics.libraryEventWithArticleParameters
import org.json.JSONException
import org.json.JSONObject

/**
 * Turns an analytics event posted by an article's web page into an app event: the page's event
 * name, the attributes of its JSON data, and the article's parameters.
 */
class WebViewHttpEventProcessor {
    fun processEvent(eventName: String?, eventData: String?, publisherId: String, contentHash: String?) {
        if (eventName.isNullOrBlank()) {
            return
        }
        val event = Event.create(eventName)
        if (!eventData.isNullOrBlank()) {
            try {
                val json = JSONObject(eventData)
                json.keys().forEach { key -> event.setAttribute(key, json.opt(key)) }
            } catch (e: JSONException) {
                Log.warn("Article web page event $eventName has invalid data: $e")
            }
        }
        LibraryAnalytics.write(libraryEventWithArticleParameters(event, publisherId, contentHash))
    }
}
