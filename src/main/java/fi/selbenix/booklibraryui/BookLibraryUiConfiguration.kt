package fi.selbenix.booklibraryui

import androidx.annotation.ColorInt
import fi.selbenix.common.IntSize

/**
 * The host's settings for the library's views. Names refer to the host's resources
 * ([ImageResourceProvider], [FontResourceProvider]); nulls mean the library's defaults.
 */
data class BookLibraryUiConfiguration(
    val placeholderCoverImageName: String?,
    val titleFontName: String?,
    val showBlurredBackground: Boolean?,
    val placeholderCoverImageSize: IntSize?,
    val gridColumnCount: Int,
    @ColorInt val accentColor: Int?,
)
