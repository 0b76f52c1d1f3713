/*
 * Defines the events the reader reports and turns each into an analytics Event. A when over every
 * subclass builds the attributes, the name comes from the class's own name, and edition_id is put
 * first. Adding a subclass needs a new branch in that when, since it must cover all of them.
 */
package fi.selbenix.editions.reader.editions.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.editions.reader.editions.EditionsLink

/**
 * What the reader reports to its host. contentIndex is the index of the spread shown;
 * crosswordContentIndex the index of its crossword among the edition's crosswords.
 */
sealed class EditionsReaderEvent {
    data class DidNavigateToPage(
        val contentIndex: Int,
        val crosswordContentIndex: Int?,
        val gesture: EditionsReaderGesture,
        val orientation: EditionsReaderOrientation,
    ) : EditionsReaderEvent()

    data class DidNavigateToGridView(
        val gesture: EditionsReaderGesture,
        val orientation: EditionsReaderOrientation,
    ) : EditionsReaderEvent()

    data class DidRotateToOrientation(val orientation: EditionsReaderOrientation) : EditionsReaderEvent()

    data class DidOpenLink(val link: EditionsLink) : EditionsReaderEvent()

    data class DidStartFillingCrossword(
        val contentIndex: Int,
        val crosswordContentIndex: Int,
        val orientation: EditionsReaderOrientation,
    ) : EditionsReaderEvent()

    data class DidOpenTOCList(val orientation: EditionsReaderOrientation) : EditionsReaderEvent()

    data class DidCloseTOCList(val orientation: EditionsReaderOrientation) : EditionsReaderEvent()
}

/**
 * The event as the SDK's analytics take it: named after its kind in snake case
 * ("did_navigate_to_page"), with the edition's id and what the event tells.
 */
fun EditionsReaderEvent.analyticsEvent(editionId: String): Event {
    // Enums are sent by their names, such as "Tap" or "Portrait". A null crosswordContentIndex
    // stays in the map as a null value rather than being left out.
    val attributes: Map<String, Any?> = when (this) {
        is EditionsReaderEvent.DidNavigateToPage -> mapOf(
            "content_index" to contentIndex,
            "crossword_content_index" to crosswordContentIndex,
            "gesture" to gesture.name,
            "orientation" to orientation.name,
        )
        is EditionsReaderEvent.DidNavigateToGridView -> mapOf("gesture" to gesture.name, "orientation" to orientation.name)
        is EditionsReaderEvent.DidRotateToOrientation -> mapOf("orientation" to orientation.name)
        is EditionsReaderEvent.DidOpenLink -> mapOf("url" to link.url)
        is EditionsReaderEvent.DidStartFillingCrossword -> mapOf(
            "content_index" to contentIndex,
            "crossword_content_index" to crosswordContentIndex,
            "orientation" to orientation.name,
        )
        is EditionsReaderEvent.DidOpenTOCList -> mapOf("orientation" to orientation.name)
        is EditionsReaderEvent.DidCloseTOCList -> mapOf("orientation" to orientation.name)
    }
    // An underscore goes between each lowercase letter and the uppercase letter after it, then
    // everything is lowercased. DidNavigateToPage gives did_navigate_to_page. DidOpenTOCList gives
    // did_open_toclist, because no break is put inside or after the run of capitals TOC.
    val name = javaClass.simpleName.replace(Regex("(?<=[a-z])(?=[A-Z])"), "_").lowercase()
    // edition_id comes first and the event's own attributes are added after it; none of them uses
    // that key. The result is handed over as a new mutable map.
    return Event(name, (mapOf("edition_id" to editionId) + attributes).toMutableMap())
}
