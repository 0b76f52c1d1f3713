package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The layout specification's named date formats: its "date_formats" object of SimpleDateFormat
 * patterns.
 */
class DateFormatters(private val patterns: Map<String, String>, private val locale: Locale) {
    /** Null when [name] is no format of the specification. */
    fun format(name: String, date: Date): String? =
        patterns[name]?.let { SimpleDateFormat(it, locale).format(date) }

    companion object {
        fun makeFromLayoutSpec(layoutSpec: LayoutSpecification, locale: Locale): DateFormatters =
            DateFormatters(
                layoutSpec.json["date_formats"]?.jsonObject.orEmpty()
                    .mapNotNull { (name, pattern) -> (pattern as? JsonPrimitive)?.takeIf { it.isString }?.let { name to it.content } }
                    .toMap(),
                locale
            )
    }
}
