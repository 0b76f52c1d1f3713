package fi.selbenix.editions

import java.util.UUID

/**
 * The editions on disk, as last read from there.
 */
public interface DownloadedEditionsProvider {
    public fun downloadedEditions(): List<DownloadedEdition>

    public fun isEditionDownloaded(id: UUID): Boolean
}

public data class DownloadedEdition(val edition: Edition)
