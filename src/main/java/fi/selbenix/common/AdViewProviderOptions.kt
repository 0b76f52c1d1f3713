package fi.selbenix.common

/**
 * Defines a configuration for initializing an ad provider.
 *
 * @param contentUrl Optional URL specific to the content.
 */
data class AdViewProviderOptions(
    val contentUrl: String?,
)
