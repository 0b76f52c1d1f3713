package fi.selbenix.editions.internal

import fi.selbenix.editions.Edition
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * The key changes whenever the cover URL changes, so a new cover for the same edition id gets a
 * separate cache entry.
 */
fun cacheKeyForEdition(edition: Edition): String {
    return try {
        val digest = MessageDigest.getInstance("SHA-256").digest(edition.coverUrl.toByteArray())
        val hexDigest = digest.joinToString("") { "%02x".format(it) }
        "${edition.id}@$hexDigest"
    } catch (e: NoSuchAlgorithmException) {
        // Fall back to a Fletcher checksum if SHA-256 is unavailable
        var sum1 = 0
        var sum2 = 0
        for (byte in edition.coverUrl.toByteArray()) {
            // Masking with 0xff reads bytes as 0..255, and mod 255 keeps each sum below 255, so
            // each fits in two hex digits.
            sum1 = (sum1 + (byte.toInt() and 0xff)) % 255
            sum2 = (sum2 + sum1) % 255
        }
        "${edition.id}@${sum1.toString(16).padStart(2, '0')}${sum2.toString(16).padStart(2, '0')}"
    }
}
