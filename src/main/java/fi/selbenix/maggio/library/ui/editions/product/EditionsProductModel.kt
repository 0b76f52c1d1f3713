package fi.selbenix.maggio.library.ui.editions.product

import fi.selbenix.editions.Edition

/**
 * A product's editions: the newest apart, the others in sections by month, newest first.
 */
internal data class EditionsProductModel(
    val latestEdition: Edition,
    val sections: List<EditionsProductSection>,
)

/**
 * One month's editions; uuid names the month ("yyyy-MM").
 */
internal data class EditionsProductSection(
    val uuid: String,
    val title: String,
    val editions: List<Edition>,
)

/**
 * A model that replaces the grid (New) or changes sections of the one shown (Updated); a null
 * model means the products have no editions.
 */
internal sealed class EditionsProductModelUpdate {
    abstract val model: EditionsProductModel?

    data class New(override val model: EditionsProductModel?) : EditionsProductModelUpdate()

    data class Updated(override val model: EditionsProductModel) : EditionsProductModelUpdate()
}
