/*
 * Holds the tab bar's indicator height and padding in dp, plus the title text styles for selected
 * and unselected tabs.
 */
package fi.selbenix.maggio.library.ui.config

import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle

data class AppUiConfiguration(
    val tabBarSelectedIndicatorHeightDP: Int,
    val tabBarViewTopPaddingDP: Int,
    val tabBarViewBottomPaddingDP: Int,
    val tabBarSelectedItemTitleStyle: TextViewStyle,
    val tabBarUnselectedItemTitleStyle: TextViewStyle,
)
