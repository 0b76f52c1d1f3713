package fi.selbenix.maggio.library.news

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Date formats for parsing feed dates, one per pattern and thread (SimpleDateFormat is not
 * thread-safe). English names, as the feeds' RFC-822 dates use.
 */
object DateFormatProvider {
    private val formats = ThreadLocal.withInitial { HashMap<String, DateFormat>() }

    fun dateFormat(pattern: String): DateFormat =
        formats.get()!!.getOrPut(pattern) { SimpleDateFormat(pattern, Locale.ENGLISH) }
}
