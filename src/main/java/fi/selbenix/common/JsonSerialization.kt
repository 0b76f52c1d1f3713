/*
 * Builds kotlinx Json instances that skip unknown keys, match enums case-insensitively, parse
 * leniently and leave null properties out, with contextual serializers for URI, Guid, UUID and
 * Any. Callers can add more contextual serializers through the module builder lambda.
 */
package fi.selbenix.common

import java.net.URI
import java.util.UUID

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.SerializersModuleBuilder

object JsonSerialization {
    /**
     * Built once, on first access, with no extra serializers, so every caller of default shares
     * the same instance.
     */
    val default: Json by lazy { create() }

    fun create(serializersModuleBuilder: SerializersModuleBuilder.() -> Unit = { }): Json {
        return Json(Json.Default) {
            configureJson(serializersModuleBuilder)
        }
    }

    private fun JsonBuilder.configureJson(serializersModuleBuilder: SerializersModuleBuilder.() -> Unit) {
        ignoreUnknownKeys = true
        explicitNulls = false
        decodeEnumsCaseInsensitive = true
        isLenient = true
        serializersModule = SerializersModule {
            contextual(URI::class, UriSerializer)
            contextual(Guid::class, GuidSerializer)
            contextual(UUID::class, UuidSerializer)
            contextual(Any::class, AnySerializer)
            // Runs after the built-in registrations, so registering a different serializer for one
            // of those classes here makes the module builder throw.
            serializersModuleBuilder(this)
        }
    }
}
