package fi.selbenix.editions

import java.util.UUID

/**
 * Cancels downloads and deletes downloaded editions.
 */
public interface DownloadedEditionsManager {
    public fun cancelDownload(editionId: UUID)

    /**
     * Removes the edition's files and its ads; completion runs on the main thread.
     */
    public fun deleteEdition(editionId: UUID, completion: (Boolean) -> Unit)
}
