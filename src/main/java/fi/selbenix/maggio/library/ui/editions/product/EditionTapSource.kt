/*
 * Declares a publisher of tapped editions, and a helper that passes one tap on to the standalone's
 * edition tap handler.
 */
package fi.selbenix.maggio.library.ui.editions.product

import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.editions.EditionsStandalone
import kotlinx.coroutines.flow.Flow

/**
 * Publishes the editions tapped in it.
 */
internal interface EditionTapSource {
    val editionTappedFlow: Flow<Edition>
}

internal fun handleEditionTap(editionsStandalone: EditionsStandalone, edition: Edition) {
    editionsStandalone.editionTapHandler.handleTap(edition)
}
