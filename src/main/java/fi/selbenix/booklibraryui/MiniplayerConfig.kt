package fi.selbenix.booklibraryui

import androidx.annotation.ColorInt

/**
 * The look of the miniplayer's place the host gives: its background colour, or the view's own
 * when null.
 */
data class MiniplayerConfig(@ColorInt val backgroundColor: Int? = null)
