package fi.selbenix.editions.reader.editions

/**
 * What the appconfig turns on in the reader: the Compose reader itself (enable_editions_reader),
 * crosswords, and ads placed at reading time (epaper_ad_placement_mode "dynamic").
 */
data class EditionsReaderConfiguration(
    val enableEditionsReader: Boolean,
    val crosswordsConfig: CrosswordsConfig,
    val enableDynamicAdPlacementForEpaper: Boolean,
)
