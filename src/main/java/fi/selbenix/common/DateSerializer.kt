/*
 * Maps java.util.Date to a JSON string: decoding passes the string and the DateFormats.formats()
 * list to parseDate, while encoding always uses the list's first format, whatever format a date
 * was read in.
 */
package fi.selbenix.common

import fi.selbenix.common.appconfig.DateFormats
import fi.selbenix.common.appconfig.parseDate
import java.util.Date
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class DateSerializer : KSerializer<Date> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Date", PrimitiveKind.STRING)

    private val formats = DateFormats.formats()

    override fun deserialize(decoder: Decoder): Date {
        val dateString = decoder.decodeString()
        // A null from parseDate is turned into an exception that carries the unparsed string.
        return parseDate(formats, dateString) ?: throw Exception("Could not parse date string: $dateString")
    }

    override fun serialize(
        encoder: Encoder,
        value: Date,
    ) {
        encoder.encodeString(formats.first().format(value))
    }
}
