/*
 * Turns a JSON object into a RemoteReporting.Matcher by checking keys in a fixed order: all set to
 * true, then context_key, then message_has_prefix. The first key that matches decides the variant,
 * so any later keys in the same object are ignored. An object with none of these keys gives
 * Matcher.None, and a decoder that is not a JsonDecoder is rejected.
 */
package fi.selbenix.common.appconfig

import fi.selbenix.common.has
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@OptIn(ExperimentalSerializationApi::class)
object MatcherSerializer : KSerializer<RemoteReporting.Matcher> {

    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Matcher")

    override fun deserialize(decoder: Decoder): RemoteReporting.Matcher =
        if (decoder is JsonDecoder) {
            val json = decoder.decodeJsonElement().jsonObject

            // An all key that is false or missing falls through to the checks below; for example,
            // {"all": false, "context_key": "x"} gives ContextKey("x").
            if (json.has("all") && json["all"]?.jsonPrimitive?.boolean == true) {
                RemoteReporting.Matcher.All
            } else if (json.has("context_key")) {
                // A context_key holding JSON null fails here with SerializationException instead
                // of producing a matcher.
                val key = json["context_key"]?.jsonPrimitive?.contentOrNull ?: throw SerializationException("context_key is not string")
                // With context_value present, the matcher needs both the key and the value;
                // without it, the key alone is enough.
                if (json.has("context_value")) {
                    RemoteReporting.Matcher.ContextKeyValue(key, json["context_value"]?.jsonPrimitive?.content!!)
                } else {
                    RemoteReporting.Matcher.ContextKey(key)
                }
            } else if (json.has("message_has_prefix")) {
                RemoteReporting.Matcher.MessagePrefix(json["message_has_prefix"]?.jsonPrimitive?.content!!)
            } else {
                RemoteReporting.Matcher.None
            }
        } else {
            throw IllegalArgumentException("Failed requirement.")
        }

    override fun serialize(encoder: Encoder, value: RemoteReporting.Matcher) {
        TODO()
    }
}
