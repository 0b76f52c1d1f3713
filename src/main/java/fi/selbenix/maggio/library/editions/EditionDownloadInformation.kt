package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.Edition

/**
 * An edition's download in progress: progress from 0 to 1, isOpeningSoon when the edition opens
 * once downloaded, and the call that cancels it.
 */
data class EditionDownloadInformation(
    val edition: Edition,
    val progress: Float,
    val isOpeningSoon: Boolean,
    val cancelCallback: () -> Unit,
)
