package fi.selbenix.maggio.library.ui.editions.latesteditions

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The products of the latest-editions tab: the main products' newest editions fill the main card,
 * the secondary products' (supplements) the two others.
 */
@Parcelize
data class LatestEditionsFragmentConfig(
    val mainProductTags: List<String>,
    val secondaryProductTags: List<String>,
) : Parcelable
