/*
 * Reads and writes ArticleAsset as a JSON object with local_name and remote_url string fields, and
 * works only with JSON decoders. Decoding strips a leading app-assets/ or /app-assets/ prefix from
 * local_name. Serializing a decoded asset therefore writes the shortened name, not the original.
 */
package fi.selbenix.maggio.library.articleassets

import java.net.URL
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.JsonEncoder

internal object ArticleAssetSerializer : KSerializer<ArticleAsset> {
    @OptIn(ExperimentalSerializationApi::class)
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("ArticleAsset")

    override fun deserialize(decoder: Decoder): ArticleAsset {
        require(decoder is JsonDecoder)

        // A JSON value that is not an object fails the require with IllegalArgumentException.
        val jsonObject = decoder.decodeJsonElement() as? JsonObject
        require(jsonObject != null)

        // For example "/app-assets/img/a.png" drops 12 characters and becomes "img/a.png", while a
        // missing field leaves null here.
        val localName = jsonObject["local_name"]?.jsonPrimitive?.content?.let { value ->
            when {
                value.startsWith("app-assets/") -> value.drop(11) // Drop directory name
                value.startsWith("/app-assets/") -> value.drop(12) // Drop directory name
                else -> value
            }
        }
        // URL(it) throws MalformedURLException for text it cannot parse.
        val remoteUrl = jsonObject["remote_url"]?.jsonPrimitive?.content?.let { URL(it) }

        // A missing local_name or remote_url makes the !! throw NullPointerException rather than
        // IllegalArgumentException.
        return ArticleAsset(
            localName = localName!!,
            remoteUrl = remoteUrl!!
        )
    }

    override fun serialize(encoder: Encoder, value: ArticleAsset) {
        // Accepts only a JSON encoder; any other encoder fails this require.
        require(encoder is JsonEncoder)

        encoder.encodeJsonElement(
            buildJsonObject {
                put("local_name", JsonPrimitive(value.localName))
                put("remote_url", JsonPrimitive(value.remoteUrl.toString()))
            }
        )
    }
}
