package fi.selbenix.maggio.library.news

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type
import java.text.ParseException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.DateTimeParseException
import java.util.Date

class DateTypeDeserializer : JsonDeserializer<Date?> {

    @Throws(JsonParseException::class)
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date? {
        val dateString = json.asString
        return parse(dateString)
    }

    companion object {

        /**
         * Order matters. DateFormat.parse(String) accepts a matching prefix and ignores the rest
         * of the text. If "yyyy-MM-dd" ran first, it would accept a full ISO timestamp and drop
         * its time, so it runs last. parseISO8601 only accepts a full timestamp, with or without
         * an offset or Z.
         */
        fun parse(dateString: String): Date? {
            @Suppress("KotlinConstantConditions")
            return parseISO8601(dateString)
                ?: parseRFC822Date(dateString)
                ?: parseISO8601DateOnlyDate(dateString)
        }

        /**
         * Returns null when the start of the text does not match. Trailing text after a match is
         * ignored.
         */
        fun parse(dateFormatString: String, dateString: String): Date? {
            val format = DateFormatProvider.dateFormat(dateFormatString)
            try {
                @Suppress("NullableProblems")
                return format.parse(dateString)
            } catch (e: ParseException) {
                return null
            }
        }

        /** A timestamp without an offset is read in the default zone, as the other patterns are. */
        fun parseISO8601(dateString: String): Date? {
            try {
                val format = DateTimeFormatterBuilder().append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                    .appendPattern("[XXX][XX][X]").toFormatter().withZone(ZoneId.systemDefault())
                val instant = Instant.from(format.parse(dateString))
                return Date.from(instant)
            } catch (e: DateTimeParseException) {
                return null
            }
        }

        fun parseISO8601DateOnlyDate(dateString: String): Date? {
            val formatString = "yyyy-MM-dd"
            return parse(formatString, dateString)
        }

        fun parseRFC822Date(dateString: String): Date? {
            /**
             * Does 4 passes for rfc822 (with or without day of the week), time always comes before timezone.
             * Try to parse exact first to get as accurate a date as possible.
             * These can fail if even 1 thing is off between an item we're trying to parse and the format in the code.
             */
            if (dateString.contains(",")) {
                // The comma alone picks the branch, so only day-of-week patterns are tried here.
                // Each step runs only if all earlier ones gave null. A pattern without a zone
                // would accept a zoned string's prefix and read it in the default zone.
                var date: Date? = null
                var formatString = "EEE, d MMM y HH:mm:ss zzz"
                date = date ?: parse(formatString, dateString)

                formatString = "EEE, d MMM y HH:mm zzz"
                date = date ?: parse(formatString, dateString)

                formatString = "EEE, d MMM y HH:mm:ss"
                date = date ?: parse(formatString, dateString)

                formatString = "EEE, d MMM y HH:mm"
                date = date ?: parse(formatString, dateString)

                return date
            } else { // no day of the week
                var date: Date? = null
                var formatString = "d MMM y HH:mm:ss zzz"
                date = date ?: parse(formatString, dateString)

                formatString = "d MMM y HH:mm zzz"
                date = date ?: parse(formatString, dateString)

                formatString = "d MMM y HH:mm:ss"
                date = date ?: parse(formatString, dateString)

                formatString = "d MMM y HH:mm"
                date = date ?: parse(formatString, dateString)

                return date
            }
        }
    }
}
