package fi.selbenix.maggio.library.notifications

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ui.editions.EditionOpenerFragment
import fi.selbenix.maggio.library.ui.editions.EditionOpeningInfo

/**
 * Opens an edition (an issue bookmark) in the current activity's edition opener screen.
 */
class EditionBookmarkOpener {
    fun openIssue(info: EditionOpeningInfo) {
        Provider.fragmentPresenter.last { presenter ->
            presenter?.presentFragment(EditionOpenerFragment.create(info), "EditionOpenerFragment")
        }
    }
}
