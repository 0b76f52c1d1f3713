package fi.selbenix.editions.reader.rendering

import fi.selbenix.common.Orientation
import fi.selbenix.editions.reader.model.Issue
import fi.selbenix.editions.reader.model.Page
import fi.selbenix.editions.reader.model.PageOrientation

/**
 * One piece of rendering work for a page in an orientation, run by [RuleEngine] on its operations
 * thread. A lower intra-page priority runs first among the operations of one page.
 */
abstract class Operation(
    val pageOrientation: PageOrientation,
    val intraPagePriority: Int,
) {
    @Volatile
    var isCancelled: Boolean = false
        private set

    val page: Page
        get() = pageOrientation.page

    val issue: Issue
        get() = page.issue

    val issueID: String
        get() = issue.id

    val orientation: Orientation
        get() = pageOrientation.orientation

    val pageIndex: Int
        get() = page.index

    fun cancel() {
        isCancelled = true
    }

    abstract fun run()
}
