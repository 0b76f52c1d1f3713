/*
 * Creates URLDownload instances that keep the response in memory or write it to the given file.
 */
package fi.selbenix.common.urldownload

import java.io.File
import java.net.URL

class UrlDownloadFactory {
    fun downloadToMemory(url: URL): URLDownload = URLDownload(url)

    fun downloadToFile(url: URL, file: File): URLDownload = URLDownload(url, file)
}
