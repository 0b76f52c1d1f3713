/*
 * Data class grouping a font name, integer size and color group with nested article and section
 * settings.
 */
package fi.selbenix.maggio.library.ui.config

import fi.selbenix.common.appconfig.ColorGroup

data class TitleConfig(
    val font: String,
    val size: Int,
    val colorGroup: ColorGroup,
    val article: ArticleConfig,
    val section: SectionConfig
)
