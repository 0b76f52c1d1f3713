package fi.selbenix.booklibraryui

import android.view.View
import android.view.ViewGroup
import io.reactivex.Observable
import io.reactivex.Single

/**
 * The host app's top bar for the book library's screens.
 */
interface ActionBarProvider {
    val onButtonClicked: Observable<ButtonClick>

    /**
     * Puts the top bar into [actionBarView]. [buttonToShow] is the navigation item of a tab's root
     * screen (null on a detail screen); [frontSection] is the title of the shown section, if any.
     * The answer carries extra contents: the place in the top bar for the library's miniplayer,
     * and its look.
     */
    fun actionBar(
        buttonToShow: Int?,
        frontSection: String?,
        actionBarContainerView: ViewGroup,
        actionBarView: ViewGroup,
    ): Single<ExtraContents>?

    fun onDestroyView()

    sealed class ButtonClick {
        object Back : ButtonClick()
        object BookActions : ButtonClick()
    }

    class ExtraContents(val contents: View, val config: MiniplayerConfig)
}
