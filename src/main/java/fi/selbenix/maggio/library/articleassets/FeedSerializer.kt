/*
 * Converts a Feed to and from a JSON object whose asset array sits under the app-assets key. Each
 * element is handed to ArticleAssetSerializer through the decoder's or encoder's Json instance.
 * Like that serializer, it accepts only JSON coders.
 */
package fi.selbenix.maggio.library.articleassets

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.JsonEncoder

internal object FeedSerializer : KSerializer<Feed> {
    @OptIn(ExperimentalSerializationApi::class)
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Feed")

    override fun deserialize(decoder: Decoder): Feed {
        require(decoder is JsonDecoder)

        val jsonObject = decoder.decodeJsonElement() as? JsonObject
        require(jsonObject != null)

        // Input may use app-assets or app_assets, and app-assets wins when both exist. A missing
        // key or a non-array value fails the require below.
        val assetsJsonArray = (jsonObject["app-assets"] ?: jsonObject["app_assets"]) as? JsonArray
        require(assetsJsonArray != null)

        // One malformed element aborts decoding of the whole feed, and an empty array yields an
        // empty asset list.
        return Feed(
            assets = assetsJsonArray.map { assetJsonElement ->
                decoder.json.decodeFromJsonElement(ArticleAsset.serializer(), assetJsonElement)
            }
        )
    }

    override fun serialize(encoder: Encoder, value: Feed) {
        // Same JSON-encoder rule as ArticleAssetSerializer.
        require(encoder is JsonEncoder)

        encoder.encodeJsonElement(
            buildJsonObject {
                // The hyphenated key is always written, so a feed read from app_assets comes back
                // out as app-assets.
                put(
                    "app-assets",
                    JsonArray(
                        value.assets.map { asset ->
                            encoder.json.encodeToJsonElement<ArticleAsset>(asset)
                        }
                    )
                )
            }
        )
    }
}
