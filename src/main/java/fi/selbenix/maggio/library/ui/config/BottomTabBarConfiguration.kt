package fi.selbenix.maggio.library.ui.config

/**
 * The bottom tab bar's settings; [defaultConfig] when the app config has none.
 */
class BottomTabBarConfiguration {
    companion object {
        fun defaultConfig(): BottomTabBarConfiguration = BottomTabBarConfiguration()
    }
}
