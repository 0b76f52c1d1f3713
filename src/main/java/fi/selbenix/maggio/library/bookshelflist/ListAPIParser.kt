/*
 * Converts between the list server's JSON text and lists of item id strings. parseItems reads a
 * response or a cached copy into ids in server order. encodeItems writes a whole list back in the
 * same shape, and encodeItem writes one `{"id": ...}` object on its own.
 */
package fi.selbenix.maggio.library.bookshelflist

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Reads and writes the list server's JSON: `{"items": [{"id": "..."}, ...]}`. */
class ListAPIParser(private val json: Json) {

    fun parseItems(text: String): List<String> {
        // Throws when the text is not JSON or its root is not an object, so callers reading
        // untrusted text must catch the error.
        val root = json.parseToJsonElement(text).jsonObject
        // A missing "items" key, or one that is not an array, gives an empty list rather than an
        // error.
        val items = root["items"] as? JsonArray ?: return emptyList()
        // Entries that are not objects, have no "id" or have a JSON null id are dropped. For
        // example, `{"items":[{"id":"a"},{},"x",{"id":5}]}` gives ["a", "5"].
        return items.mapNotNull { item -> (item as? JsonObject)?.get("id")?.jsonPrimitive?.contentOrNull }
    }

    fun encodeItems(items: Collection<String>): String =
        buildJsonObject {
            put("items", buildJsonArray { items.forEach { add(buildJsonObject { put("id", it) }) } })
        }.toString()

    fun encodeItem(itemId: String): String = buildJsonObject { put("id", JsonPrimitive(itemId)) }.toString()
}
