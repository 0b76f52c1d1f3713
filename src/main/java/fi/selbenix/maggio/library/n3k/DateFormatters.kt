package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The layout specification's named date formats.
 */
class DateFormatters(private val patterns: Map<String, String>, private val locale: Locale) {
    /** Null when [name] is no format of the specification. */
    fun format(name: String, date: Date): String? =
        patterns[name]?.let { SimpleDateFormat(it, locale).format(date) }

    companion object {
        fun makeFromLayoutSpec(layoutSpec: LayoutSpecification, locale: Locale): DateFormatters =
            DateFormatters(layoutSpec.dateFormats.orEmpty(), locale)
    }
}
