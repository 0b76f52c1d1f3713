package fi.selbenix.editions

import java.util.Date
import java.util.UUID

/**
 * Queries the catalogue. A null list of product tags means every product; callbacks run on the
 * main thread.
 */
public interface EditionProvider {
    public fun editions(
        productTags: List<String>?,
        minimumPublicationDate: Date?,
        maximumPublicationDate: Date?,
        pageSize: Int?,
    ): Paginator

    public fun editions(
        title: String,
        productTag: String,
        pageSize: Int?,
    ): Paginator

    public fun edition(id: UUID, callback: (Edition?) -> Unit)

    /**
     * The number of editions by product tag.
     */
    public fun editionCounts(productTags: List<String>?, callback: (Map<String, Int>) -> Unit)
}
