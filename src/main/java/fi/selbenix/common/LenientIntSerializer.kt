/*
 * Decodes an Int that may arrive as a fractional number and always encodes a plain Int.
 */
package fi.selbenix.common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Suppress("unused")
object LenientIntSerializer : KSerializer<Int> {

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("LenientIntSerializer", PrimitiveKind.INT)

    override fun deserialize(decoder: Decoder): Int {
        return try {
            decoder.decodeInt()
        } catch (e: Exception) {
            // Fallback when the value is not a whole integer: toInt truncates toward zero, so 3.9
            // becomes 3 and -2.7 becomes -2.
            decoder.decodeDouble().toInt()
        }
    }

    override fun serialize(encoder: Encoder, value: Int) {
        encoder.encodeInt(value)
    }
}
