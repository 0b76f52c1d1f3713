/*
 * Decodes one JSON value into a nullable Int. It accepts numbers written as strings, as longs or
 * with fractions, and it returns null instead of failing on text it cannot parse or on elements
 * that are not primitives. It works only with a JSON decoder because it reads the raw element.
 * Encoding writes 0 for null.
 */
package fi.selbenix.common

import fi.selbenix.common.extensions.ifNotNullOrBlank

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

object OptionalLenientIntSerializer : KSerializer<Int?> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("OptionalIntSerializer", PrimitiveKind.INT)

    override fun deserialize(decoder: Decoder): Int? {
        // Any non-JSON format fails here with IllegalArgumentException, since the branches below
        // need the decoded JsonElement.
        require(decoder is JsonDecoder)
        val element = decoder.decodeJsonElement()
        return when (element) {
            is JsonPrimitive -> {
                when {
                    element.isString -> {
                        try {
                            // Quoted text must be a whole integer: "12" gives 12, while "12.5"
                            // fails toInt, is logged and gives null.
                            element.content.ifNotNullOrBlank()?.toInt()
                        } catch (e: Throwable) {
                            Log.warn(e)
                            null
                        }
                    }
                    element.intOrNull != null -> element.int
                    // An out-of-range long keeps only its low 32 bits, so 4294967297 becomes 1.
                    element.longOrNull != null -> element.long.toInt()
                    // Fractions truncate toward zero, for example 7.9 gives 7.
                    element.floatOrNull != null -> element.content.toFloat().toInt()
                    element.content.toDoubleOrNull() != null -> element.content.toDouble().toInt()
                    else -> null
                }
            }
            else -> {
                // Objects and arrays land here. JSON null is itself a JsonPrimitive, so it goes to
                // the inner else instead.
                Log.warn { "Unsupported element: $element" }
                null
            }
        }
    }

    override fun serialize(encoder: Encoder, value: Int?) {
        encoder.encodeInt(value ?: 0)
    }
}
