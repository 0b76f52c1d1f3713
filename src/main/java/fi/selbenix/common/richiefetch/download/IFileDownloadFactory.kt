package fi.selbenix.common.richiefetch.download

fun interface IFileDownloadFactory {
    /**
     * Null when [url] can't be downloaded. With [fallbackOnPartialFolder], what a failed download
     * got stays at [path], so that a later one can resume it; otherwise it is deleted.
     */
    fun getFileDownload(url: String, path: String, fallbackOnPartialFolder: Boolean): IFileDownload?
}
