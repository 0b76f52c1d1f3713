package fi.selbenix.common.analytics.http

import fi.selbenix.common.OptionalUrlSerializer
import java.net.URL
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * The "analytics_configuration" of the appconfig. Events are posted to [url]; without one nothing
 * is sent. [external] holds the settings of other analytics services, keyed by service name. The
 * property names are the JSON keys, so Gson reads it the same way.
 */
@Serializable
data class HttpAnalyticsConfiguration(
    @Serializable(with = OptionalUrlSerializer::class)
    val url: URL?,
    val external: Map<String, @Contextual Any?>?,
)
