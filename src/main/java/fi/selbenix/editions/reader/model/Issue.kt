package fi.selbenix.editions.reader.model

import java.io.File

/**
 * A downloaded edition as the renderer sees it: its folder, its pages in reading order, and
 * whether it is laid out in spreads. Its ads live in the folder's "ads" subfolder.
 */
class Issue(
    val id: String,
    val directory: File,
    private val spreadLayout: Boolean,
) {
    val adsContainerPath: File
        get() = File(directory, "ads")

    fun usesSpreadLayout(): Boolean = spreadLayout
}
