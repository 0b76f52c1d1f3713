package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.TitleConfig

/**
 * What the top bar shows in its title place.
 */
sealed class TopBarTitleMode {
    data object Hidden : TopBarTitleMode()

    /** A back button. */
    data object Back : TopBarTitleMode()

    data class Logo(val maggioAppLogoPosition: AppLogoPosition) : TopBarTitleMode()

    /** A back button and [title]. */
    data class Title(val title: String) : TopBarTitleMode()
}

/**
 * The title mode of an article's top bar: the source article's title when the title config asks
 * for it, the logo for an article opened from a section front when it asks for that, else a back
 * button.
 */
fun NavigationSource.titleModeFromNavigationSource(titleConfig: TitleConfig?): TopBarTitleMode {
    val title = (this as? NavigationSource.Article)?.title
    return when {
        title != null && titleConfig?.article?.showSourceTitle == true -> TopBarTitleMode.Title(title)
        this !is NavigationSource.Article && titleConfig?.section?.showLogo == true -> TopBarTitleMode.Logo(AppLogoPosition.LEFT)
        else -> TopBarTitleMode.Back
    }
}
