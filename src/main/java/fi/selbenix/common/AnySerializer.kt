package fi.selbenix.common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

/**
 * A custom Kotlinx Serialization [KSerializer] for handling untyped `Any` values.
 *
 * This is useful when deserializing JSON structures where the types of values can vary, such as:
 * ```
 * val mixedValues: Map<String, Any>
 * ```
 *
 * JSON objects are converted into Kotlin Maps and JSON arrays into Kotlin Lists.
 *
 * **Note:** This serializer only supports deserialization. Attempts to serialize `Any` will throw a
 * [NotImplementedError].
 */
object AnySerializer : KSerializer<Any> {
    /**
     * Named "Any" with no elements, because values are decoded from the raw JSON tree rather than
     * through the descriptor.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Any")

    private fun decodeJsonElement(jsonElement: JsonElement): Any {
        when (jsonElement) {
            is JsonPrimitive ->
                return when {
                    // Checked first so quoted values such as "true" or "42" stay strings; only
                    // unquoted literals reach the checks below.
                    jsonElement.isString -> jsonElement.content

                    // For Boolean
                    jsonElement.content.equals("true", ignoreCase = true) || jsonElement.content.equals("false", ignoreCase = true) ->
                        jsonElement.boolean

                    // Check if the value is Int or Long, preferring Int if possible
                    jsonElement.intOrNull != null -> jsonElement.int

                    // Reached only outside the Int range: 42 becomes an Int, 3000000000 becomes a
                    // Long.
                    jsonElement.longOrNull != null -> jsonElement.long

                    // Fractional numbers are Doubles, so they keep their precision
                    jsonElement.doubleOrNull != null -> jsonElement.double

                    // JsonNull also arrives here with content "null", which parses as no number,
                    // so JSON nulls end in the exception below.
                    jsonElement.content.toDoubleOrNull() != null -> jsonElement.content.toDouble()

                    else -> throw SerializationException("Unknown primitive type: $jsonElement")
                }

            // For JsonObject, map it to a Map<String, Any>
            is JsonObject ->
                return jsonElement.mapValues { decodeJsonElement(it.value) }

            // For JsonArray, map it to a List<Any>
            is JsonArray ->
                return jsonElement.map { decodeJsonElement(it) }

            // Unknown JsonElement types are rejected
            else -> throw SerializationException("Unknown element type: $jsonElement")
        }
    }

    override fun deserialize(decoder: Decoder): Any {
        // The element tree is only available from a JsonDecoder; any other format fails here with
        // IllegalArgumentException.
        require(decoder is JsonDecoder)
        return decodeJsonElement(decoder.decodeJsonElement())
    }

    /**
     * Any type holding this serializer can be decoded but never encoded.
     */
    override fun serialize(
        encoder: Encoder,
        value: Any,
    ) {
        // Serialization is not supported
        throw NotImplementedError()
    }
}
