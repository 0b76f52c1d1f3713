/*
 * Answers the editions from the on-disk provider's last refresh, leaving out any whose folder no
 * longer exists, so a deletion shows here before the next refresh.
 */
package fi.selbenix.editions.internal

import fi.selbenix.editions.DownloadedEdition
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.Edition
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import java.io.File
import java.util.UUID

/**
 * The editions the last on-disk refresh found, less those deleted since.
 */
class DownloadedEditionsProviderImpl(
    private val onDiskEditionsProvider: OnDiskEditionsProvider,
) : DownloadedEditionsProvider {
    override fun downloadedEditions(): List<DownloadedEdition> =
        onDiskEditions().map { DownloadedEdition(it) }

    override fun isEditionDownloaded(id: UUID): Boolean =
        onDiskEditions().any { it.id == id }

    fun editionDirectory(id: UUID): File? = onDiskEditionsProvider.editionDirectory(id)

    /**
     * Checks the disk on each call, one directory lookup per edition in the last refreshed list.
     */
    private fun onDiskEditions(): List<Edition> =
        onDiskEditionsProvider.editions.filter { onDiskEditionsProvider.editionDirectory(it.id) != null }
}
