package fi.selbenix.maggio.library.ui.editions

import android.os.Parcelable
import fi.selbenix.maggio.library.util.UniversalLinkParserResult
import kotlinx.parcelize.Parcelize

/**
 * Which edition to open, and at which page (counted from 1): by its id, or by its title within a
 * product.
 */
sealed class EditionOpeningInfo : Parcelable {
    abstract val page: Int

    @Parcelize
    data class Id(val id: String, override val page: Int) : EditionOpeningInfo()

    @Parcelize
    data class Title(val title: String, val productTag: String, override val page: Int) : EditionOpeningInfo()

    companion object {
        @JvmStatic
        fun fromUniversalLinkResult(result: UniversalLinkParserResult.Edition): EditionOpeningInfo =
            when (result) {
                is UniversalLinkParserResult.Edition.Id -> Id(result.id, result.page)
                is UniversalLinkParserResult.Edition.Title -> Title(result.title, result.productTag, result.page)
            }
    }
}
