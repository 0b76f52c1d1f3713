package fi.selbenix.common.richiefetch.manifest

import kotlinx.serialization.Serializable

/**
 * The files of one download, read from JSON like
 * `{"files":[{"name":"paywall.html","url":"paywall.html","sha256":"<hex>"}]}`.
 */
@Serializable
data class Manifest(val files: List<Entry>) {
    /**
     * [name] is the file's path in the destination folder; [url] is where it is downloaded from,
     * absolute or relative to the manifest's own URL; [sha256] is the lower-case hexadecimal SHA-256
     * of its content.
     */
    @Serializable
    data class Entry(val name: String, val url: String, val sha256: String)
}
