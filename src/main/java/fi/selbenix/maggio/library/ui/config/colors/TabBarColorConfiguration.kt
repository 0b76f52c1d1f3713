/*
 * Holds the eight color groups used to style a tab bar: its background and tint, the selection
 * view and its background, and the title and tint colors for selected and unselected items.
 */
package fi.selbenix.maggio.library.ui.config.colors

import fi.selbenix.common.appconfig.ColorGroup

data class TabBarColorConfiguration(
    val tabBarBackgroundColor:               ColorGroup,
    val tabBarTintColor:                     ColorGroup,
    val tabBarSelectionViewColor:            ColorGroup,
    val tabBarSelectedItemTitleColor:        ColorGroup,
    val tabBarSelectedItemTintColor:         ColorGroup,
    val tabBarUnselectedItemTintColor:       ColorGroup,
    val tabBarUnselectedItemTitleColor:      ColorGroup,
    val tabBarSelectionViewBackgroundColor:  ColorGroup
)
