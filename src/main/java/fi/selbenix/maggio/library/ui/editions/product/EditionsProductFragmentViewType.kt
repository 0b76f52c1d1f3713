package fi.selbenix.maggio.library.ui.editions.product

/**
 * The product grid's item kinds; their ordinals are the view types of all its adapters.
 */
internal enum class EditionsProductFragmentViewType {
    LATEST_EDITION,
    HEADER,
    EDITION,
}
