/*
 * Sorts editions newest first, because the arguments to compareValues are swapped.
 */
package fi.selbenix.maggio.library.ui.editions.downloads

import fi.selbenix.editions.Edition

class EditionDateDescendingComparator : Comparator<Edition> {
    override fun compare(first: Edition, second: Edition): Int {
        return compareValues(second.date, first.date)
    }
}
