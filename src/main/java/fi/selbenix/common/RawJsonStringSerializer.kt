/*
 * Lets a String property hold a raw JSON fragment. Decoding takes whatever element is present,
 * whether object, array or primitive, and keeps its JSON text.
 */
package fi.selbenix.common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

object RawJsonStringSerializer : KSerializer<String> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("RawJsonStringSerializer", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): String {
        // Only JSON decoders are supported; any other format fails this require with
        // IllegalArgumentException.
        require(decoder is JsonDecoder)
        return decoder.decodeJsonElement().toString()
    }

    override fun serialize(encoder: Encoder, value: String) {
        // Encoding writes the stored text as an ordinary string value.
        return encoder.encodeString(value)
    }
}
