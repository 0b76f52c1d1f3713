package fi.selbenix.common.appconfig

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateFormats {
    /**
     * The date formats the servers send, in UTC; the first is the one written.
     */
    fun formats(): List<DateFormat> =
        listOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd").map { pattern ->
            SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        }
}

/**
 * The date in the first of [formats] that reads all of [string], or null.
 */
fun parseDate(formats: List<DateFormat>, string: String): Date? = formats.firstNotNullOfOrNull { format ->
    try {
        synchronized(format) { format.parse(string) }
    } catch (e: ParseException) {
        null
    }
}
