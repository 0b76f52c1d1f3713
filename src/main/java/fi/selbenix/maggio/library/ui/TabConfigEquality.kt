package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.model.TabConfiguration

/**
 * A tab's fragment that tells whether it shows a tab configuration, and at which tab position.
 */
interface TabConfigEquality {
    val position: Int

    fun matches(tabConfiguration: TabConfiguration): Boolean
}
