/*
 * Both public methods parse the intent's extras the same way through [edition]. A check that
 * returns true therefore means the open call will find the same edition.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Intent
import fi.selbenix.maggio.library.ui.editions.EditionOpeningInfo
import fi.selbenix.maggio.library.util.UniversalLinkParserResult

/**
 * Opens the edition an intent names: by "issue-guid", or by "issue-title" and
 * "issue-product-tag", at "issue-page" (a number or its text; 1 when absent).
 */
internal class IntentIssueBookmarkOpener(
    private val editionBookmarkOpener: EditionBookmarkOpener = EditionBookmarkOpener(),
) {
    fun checkIssueBookmarkFromIntent(intent: Intent): Boolean = edition(intent) != null

    fun openIssueFromIntent(intent: Intent) {
        val edition = edition(intent) ?: return
        editionBookmarkOpener.openIssue(EditionOpeningInfo.fromUniversalLinkResult(edition))
    }

    private fun edition(intent: Intent): UniversalLinkParserResult.Edition? {
        val extras = intent.extras ?: return null
        // The page extra is read as any type and turned to text, so an Int 3 and the String "3"
        // both give 3. A missing extra or text such as "abc" gives 1.
        val page = extras.get("issue-page")?.toString()?.toIntOrNull() ?: 1
        // A guid wins: when it is present, the title and product tag are not read.
        extras.getString("issue-guid")?.let { return UniversalLinkParserResult.Edition.Id(it, page) }
        val title = extras.getString("issue-title") ?: return null
        val productTag = extras.getString("issue-product-tag") ?: return null
        return UniversalLinkParserResult.Edition.Title(title, productTag, page)
    }
}
