package fi.selbenix.editions

/**
 * Hears one edition's download on the main thread. [editionDownloadProgress]'s totalProgress runs
 * from 0 to 1; isOpeningSoon is true when the edition opens once downloaded.
 */
public interface DownloadProgressListener {
    public fun editionWillStartDownload(edition: Edition)

    public fun editionDownloadProgress(
        edition: Edition,
        totalProgress: Float,
        isOpeningSoon: Boolean,
        downloadedBytes: Long,
        totalBytes: Long,
    )

    public fun editionDidDownload(edition: Edition)

    public fun editionDidFailDownload(edition: Edition, error: Throwable?)

    public fun editionDownloadCanceled(edition: Edition)
}
