/*
 * A queue that runs URL downloads, with the factory that builds them.
 */
package fi.selbenix.common.interfaces

import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.UrlDownloadFactory

interface IUrlDownloadQueue {
    val urlDownloadFactory: UrlDownloadFactory

    fun queueDownload(download: URLDownload)
}
