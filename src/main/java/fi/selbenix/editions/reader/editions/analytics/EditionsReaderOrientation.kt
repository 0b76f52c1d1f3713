/*
 * The device orientation as reported in the reader's analytics events.
 */
package fi.selbenix.editions.reader.editions.analytics

enum class EditionsReaderOrientation {
    Portrait,
    Landscape,
}
