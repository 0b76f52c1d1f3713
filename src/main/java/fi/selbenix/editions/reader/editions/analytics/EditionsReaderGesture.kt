package fi.selbenix.editions.reader.editions.analytics

/**
 * How the reader got to where it is: a tap, a swipe, or none (opening, rotating, a table of
 * contents entry).
 */
enum class EditionsReaderGesture {
    Tap,
    Swipe,
    None,
}
