/*
 * Implements EditionProvider by delegating to EditionsDatabaseListProvider. The two editions
 * overloads return its Paginator directly. The single-edition lookup and the count lookup run in
 * coroutines launched in Scopes.main and pass their results to a callback. Null filters and a null
 * page size are passed through unchanged, so their meaning is decided by the database provider.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionProvider
import fi.selbenix.editions.Paginator
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import java.util.Date
import java.util.UUID

class EditionProviderImpl(
    private val editionsDatabaseListProvider: EditionsDatabaseListProvider,
) : EditionProvider {
    override fun editions(
        productTags: List<String>?,
        minimumPublicationDate: Date?,
        maximumPublicationDate: Date?,
        pageSize: Int?,
    ): Paginator {
        return editionsDatabaseListProvider.editions(
            productTags = productTags,
            minimumPublicationDate = minimumPublicationDate,
            maximumPublicationDate = maximumPublicationDate,
            pageSize = pageSize,
        )
    }

    /**
     * The arguments are passed by position, so their order must match the provider's title,
     * productTag, pageSize order.
     */
    override fun editions(
        title: String,
        productTag: String,
        pageSize: Int?,
    ): Paginator {
        return editionsDatabaseListProvider.editions(
            title,
            productTag,
            pageSize,
        )
    }

    override fun edition(
        id: UUID,
        callback: (Edition?) -> Unit,
    ) {
        // The callback runs inside the coroutine launched in Scopes.main and receives null
        // unchanged when no edition is found.
        launchWithOuterScope(Scopes.main) {
            val edition = editionsDatabaseListProvider.edition(id)
            callback(edition)
        }
    }

    override fun editionCounts(
        productTags: List<String>?,
        callback: (Map<String, Int>) -> Unit,
    ) {
        launchWithOuterScope(Scopes.main) {
            // The map comes straight from the database provider; a null productTags is forwarded
            // as is.
            val editionCounts = editionsDatabaseListProvider.editionCounts(productTags)
            callback(editionCounts)
        }
    }
}
