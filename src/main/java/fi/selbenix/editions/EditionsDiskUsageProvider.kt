package fi.selbenix.editions

import java.util.UUID

/**
 * Bytes on disk; the callbacks run on the main thread.
 */
public interface EditionsDiskUsageProvider {
    public fun diskUsageByDownloadedEdition(editionId: UUID, callback: (Long) -> Unit)

    public fun totalDiskUsageByDownloadedEditionsInBytes(callback: (Long) -> Unit)
}
