/*
 * Key presence check on a kotlinx JsonObject; true even when the value is JSON null.
 */
package fi.selbenix.common

import kotlinx.serialization.json.JsonObject

fun JsonObject.has(key: String): Boolean = containsKey(key)
