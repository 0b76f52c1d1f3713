package fi.selbenix.common.richiefetch.download

/**
 * Makes the download of one file a manifest lists, by its [name] and [sha256] there, to [path].
 */
fun interface IManifestFileDownloadFactory {
    fun getFileDownload(url: String, name: String, sha256: String, path: String, fallbackOnPartialFolder: Boolean): IFileDownload
}
