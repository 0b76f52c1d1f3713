/*
 * One slot ad from the selector's ad list, with its id, URL and byte size.
 */
package fi.selbenix.ads

import java.net.URL

data class SlotAdInfo(
    val id: String,
    val url: URL,
    val byteSize: Long,
)
