package fi.selbenix.maggio.library.ui.editions.latesteditions

/**
 * How a latest-editions row sizes its covers: sharing the full width with tall covers, or at a
 * fixed, lower size.
 */
enum class LatestEditionsViewLayoutMode {
    FILL_WIDTH_EXTRA_HEIGHT,
    REDUCED_HEIGHT,
}
