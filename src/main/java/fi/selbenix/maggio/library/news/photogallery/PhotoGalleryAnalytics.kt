package fi.selbenix.maggio.library.news.photogallery

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.model.NewsPhoto

internal const val EVENT_GALLERY_OPEN = "Gallery: open"
internal const val EVENT_GALLERY_CLOSE = "Gallery: close"
internal const val EVENT_GALLERY_PHOTO_VIEW = "Gallery: photo view"

internal fun onGalleryOpen(navigationSource: String, interaction: String, articleAttributes: Map<String, Any>, photo: NewsPhoto) =
    writeGalleryEvent(EVENT_GALLERY_OPEN, navigationSource, interaction, articleAttributes, photo)

internal fun onGalleryClose(navigationSource: String, interaction: String, articleAttributes: Map<String, Any>, photo: NewsPhoto) =
    writeGalleryEvent(EVENT_GALLERY_CLOSE, navigationSource, interaction, articleAttributes, photo)

internal fun onGalleryPhotoView(navigationSource: String, interaction: String, articleAttributes: Map<String, Any>, photo: NewsPhoto) =
    writeGalleryEvent(EVENT_GALLERY_PHOTO_VIEW, navigationSource, interaction, articleAttributes, photo)

/**
 * The article's attributes (its "article" data and "Section") plus the navigation source, the
 * gesture and the photo's URL.
 */
private fun writeGalleryEvent(
    name: String,
    navigationSource: String,
    interaction: String,
    articleAttributes: Map<String, Any>,
    photo: NewsPhoto,
) {
    var event = Event.create(name)
    articleAttributes.forEach { (key, value) -> event = event.withAttribute(key, value) }
    event = event.withAttribute("NavigationSource", navigationSource)
        .withAttribute("Interaction", interaction)
        .withAttribute("PhotoUrl", photo.url ?: photo.localName)
    LibraryAnalytics.write(event)
}
