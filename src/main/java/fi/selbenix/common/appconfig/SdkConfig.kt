package fi.selbenix.common.appconfig

/**
 * The part of an SDK's configuration that the ads need.
 */
interface SdkConfig {
    val adsIdentifier: String?
}
