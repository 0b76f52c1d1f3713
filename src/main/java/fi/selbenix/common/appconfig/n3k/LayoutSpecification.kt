package fi.selbenix.common.appconfig.n3k

import kotlinx.serialization.json.JsonObject

/**
 * The feed layout specification the app gets with its configuration, as its JSON object; the
 * layout driver reads from it what it lays out.
 */
data class LayoutSpecification(val json: JsonObject)
