package fi.selbenix.editions.reader.editions.analytics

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
