/*
 * Decodes a string into a java.net.URL and turns any value that cannot be read or parsed into null
 * instead of an error. Encoding writes the URL's string form.
 */
package fi.selbenix.common

import java.net.URL

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Suppress("unused")
object OptionalUrlSerializer : KSerializer<URL?> {

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("URL", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): URL? {
        return try {
            URL(decoder.decodeString())
        } catch (e: Throwable) {
            null
        }
    }

    override fun serialize(encoder: Encoder, value: URL?) {
        encoder.encodeString(value.toString())
    }
}
