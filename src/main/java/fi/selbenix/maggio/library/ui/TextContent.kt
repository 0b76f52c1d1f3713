/*
 * Parcelable text source, either a string resource id or a literal string, so it can travel in an
 * Intent extra.
 */
package fi.selbenix.maggio.library.ui

import android.os.Parcelable
import androidx.annotation.StringRes
import kotlinx.parcelize.Parcelize

sealed interface TextContent : Parcelable {
    @Parcelize
    data class StringResource(
        @StringRes val id: Int,
    ) : TextContent

    @Parcelize
    data class RawString(
        val text: String,
    ) : TextContent
}
