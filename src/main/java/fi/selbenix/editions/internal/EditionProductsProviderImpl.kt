/*
 * Holds the catalogue list provider but answers no product queries, having no members.
 */
package fi.selbenix.editions.internal

import fi.selbenix.editions.EditionProductsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider

class EditionProductsProviderImpl(
    private val databaseListProvider: EditionsDatabaseListProvider,
) : EditionProductsProvider
