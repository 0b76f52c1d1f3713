/*
 * Immutable value holder for a radius, stroke width, and two @ColorInt colour ints.
 */
package fi.selbenix.maggio.library.ui

import androidx.annotation.ColorInt

data class SettingsBackgroundConfig(
    val radius: Float,
    @ColorInt val color: Int,
    val strokeWidth: Float,
    @ColorInt val strokeColor: Int,
)
