package fi.selbenix.maggio.library.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Type

/**
 * The development screen's rows: a status line (with the result of an optional script) or a button
 * that runs its script. Each item is a JSON object whose "type" is "status" or "button".
 */
class SettingsDevelopmentScreenConfig(
    @SerializedName("items") val items: List<Item>?,
) {
    @JsonAdapter(ItemDeserializer::class)
    sealed class Item {
        abstract val description: String

        class Status(override val description: String, val script: String?) : Item()
        class Button(override val description: String, val script: String) : Item()
    }

    internal class ItemDeserializer : JsonDeserializer<Item> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Item {
            val obj = json.asJsonObject
            val description = obj.get("description")?.asString ?: ""
            val script = obj.get("script")?.takeIf { !it.isJsonNull }?.asString
            return when (val type = obj.get("type")?.asString) {
                "status" -> Item.Status(description, script)
                "button" -> Item.Button(description, script ?: throw JsonParseException("button without script"))
                else -> throw JsonParseException("unknown development screen item type $type")
            }
        }
    }
}
