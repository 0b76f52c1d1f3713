package fi.selbenix.editions.internal.ads

/**
 * How ads are placed in the e-paper: the pages the edition has (STATIC) or slots filled at reading
 * time (DYNAMIC).
 */
internal enum class EpaperAdPlacementMode {
    STATIC,
    DYNAMIC,
}

/**
 * Reads appconfig's epaper_ad_placement_mode; "dynamic" in any case gives DYNAMIC, anything else
 * STATIC.
 */
internal fun String?.getEpaperAdPlacementMode(): EpaperAdPlacementMode =
    if (equals("dynamic", ignoreCase = true)) EpaperAdPlacementMode.DYNAMIC else EpaperAdPlacementMode.STATIC
