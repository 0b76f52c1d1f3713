package fi.selbenix.common.extensions

import org.json.JSONObject
import kotlin.math.abs

/**
 * Null for a null, empty or blank string.
 */
fun String?.ifNotNullOrBlank(): String? = if (isNullOrBlank()) null else this

fun Double.isAlmostZero(): Boolean = abs(this) < 1e-6

/**
 * The string under [key], or null when it is missing or null.
 */
fun JSONObject.optStringOrNull(key: String): String? = if (isNull(key)) null else optString(key)

/**
 * The first [length] characters, or the whole string when it is shorter.
 */
fun String.prefix(length: Int): String = take(length)
