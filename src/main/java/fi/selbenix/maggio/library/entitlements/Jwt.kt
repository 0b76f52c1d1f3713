/*
 * Reads the payload segment of a JWT into entitlements, expiry date, subject and the raw payload
 * text. The constructor decodes the second dot-separated part as URL-safe Base64 and parses it as
 * JSON. Any parse failure leaves all four properties null. The companion's payload function
 * decodes the same way but returns the whole JSONObject, for callers that need other claims.
 */
package fi.selbenix.maggio.library.entitlements

import android.util.Base64
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.optStringOrNull
import fi.selbenix.common.utils.Tuple4
import java.util.Date
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class Jwt constructor(val jwt: String) {
    val entitlements: List<String>?
    val expiryDate: Date?
    val sub: String?
    val payloadJson: String?

    init {
        val parts = jwt.split(".")
        // A token without any dot, such as "abc", gives all-null properties.
        val (ent, exp, sub, payloadJson) = if (parts.size < 2) {
            Tuple4(null, null, null, null)
        } else {
            val decoded = Base64.decode(parts[1], Base64.URL_SAFE)
            val payload = String(decoded, Charsets.UTF_8)
            try {
                val payloadJson = JSONObject(payload)
                // A missing or non-array "ent" claim throws here, so the catch nulls the subject,
                // expiry and payload as well, not only the entitlements.
                val entArray = payloadJson.getJSONArray("ent")
                // Expiry is in seconds, so exp 60 becomes a Date 60000 ms after the epoch; a zero,
                // negative or absent exp gives null.
                Tuple4(
                    (0 until entArray.length()).map { entArray.getString(it) },
                    payloadJson.optLong("exp", 0).takeIf { it > 0L }
                        ?.let { Date(TimeUnit.SECONDS.toMillis(it)) },
                    payloadJson.optStringOrNull("sub"),
                    payload
                )
            } catch (e: Exception) {
                Log.warn("Invalid JWT payload: $payload, exception: $e")
                Tuple4(null, null, null, null)
            }
        }
        this.entitlements = ent
        this.expiryDate = exp
        this.sub = sub
        this.payloadJson = payloadJson
    }

    companion object {

        /**
         * Returns null for a token with no dot, or for a payload that is not a JSON object.
         */
        fun payload(jwt: String): JSONObject? {
            val parts = jwt.split(".")
            return if (parts.size < 2) {
                null
            } else {
                val decoded = Base64.decode(parts[1], Base64.URL_SAFE)
                val payload = String(decoded, Charsets.UTF_8)
                try {
                    JSONObject(payload)
                } catch (e: Exception) {
                    Log.warn(e)
                    null
                }
            }
        }
    }
}
