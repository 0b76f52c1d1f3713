/*
 * Carries Guid as a plain JSON string, written with toString() and read back through Guid.newGuid,
 * so both must use the same text form.
 */
package fi.selbenix.common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object GuidSerializer : KSerializer<Guid> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("fi.selbenix.common.Guid", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): Guid {
        val string = decoder.decodeString()
        // A null from newGuid becomes an exception, and the bad string is not included in it.
        return Guid.newGuid(string) ?: throw Exception("Invalid guid")
    }

    override fun serialize(
        encoder: Encoder,
        value: Guid,
    ) {
        encoder.encodeString(value.toString())
    }
}
