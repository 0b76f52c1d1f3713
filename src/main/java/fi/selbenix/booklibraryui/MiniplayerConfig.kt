package fi.selbenix.booklibraryui

import androidx.annotation.ColorInt

/**
 * How the library shows the miniplayer the host gives: its background colour, or the view's own
 * when null.
 */
data class MiniplayerConfig(@ColorInt val backgroundColor: Int? = null)
