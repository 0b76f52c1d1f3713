/*
 * Maps a set of snake_case configuration keys onto typed properties with kotlinx.serialization,
 * and exposes the value under richie_app_id to SdkConfig users as the overridden adsIdentifier.
 */
package fi.selbenix.common.appconfig

import fi.selbenix.common.OptionalUrlSerializer
import fi.selbenix.common.UrlSerializer
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import java.net.URL
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only editionsIssueMetadataUrl is non-nullable, decoded through UrlSerializer, while
 * editionsIssueListUrl uses OptionalUrlSerializer. No property has a default, so with
 * kotlinx.serialization's default settings every key must appear in the input, and only the
 * nullable fields may hold null.
 */
@Serializable
data class EditionsConfig(
    @SerialName("epaper_ad_placement_mode")
    val epaperAdPlacementMode: String?,
    @SerialName("richie_app_id")
    override val adsIdentifier: String?,
    @SerialName("key")
    val key: String?,
    @SerialName("iv")
    val iv: String?,
    @SerialName("editions_issue_metadata_url")
    @Serializable(with = UrlSerializer::class)
    val editionsIssueMetadataUrl: URL,
    @SerialName("editions_issue_list_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val editionsIssueListUrl: URL?,
    @SerialName("editions_issue_list_url_template")
    val editionsIssueListUrlTemplate: String?,
    @SerialName("editions_orgs")
    val editionsOrgs: List<String>?,
    @SerialName("editions_enable_crosswords")
    val enableCrosswords: Boolean?,
    @SerialName("analytics_include_pageview_duration")
    val analyticsIncludePageviewDuration: Boolean?,
    @SerialName("editions_analytics_configuration")
    val analyticsConfig: HttpAnalyticsConfiguration?,
    @SerialName("enable_editions_reader")
    val enableEditionsReader: Boolean?,
    @SerialName("crosswords_interactive_reminders_limit")
    val crosswordsInteractiveRemindersLimit: Int?,
) : SdkConfig
