/*
 * Builds the library's top bar inside the action bar view handed over by the library UI, and
 * reports its button taps as an observable stream. actionBar turns the requested button and front
 * section into back-button and short-title flags for setTopBar. setTopBar reuses or inflates the
 * tab bar content, picks logo or back-title mode, wires the front section buttons and subscribes
 * the bar to inset changes. onDestroyView releases the context, inflater, profile and logo
 * provider, after which every actionBar call returns null.
 */
package fi.selbenix.maggio.library.books

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import fi.selbenix.booklibraryui.ActionBarProvider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MButtonsTabbarContentBinding
import fi.selbenix.maggio.library.ui.TopBarTitleMode
import fi.selbenix.maggio.library.ui.adjustAppLogo
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.frontSectionButtons
import fi.selbenix.maggio.library.ui.defaultMiniplayerConfig
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import fi.selbenix.maggio.library.ui.miniplayerView
import fi.selbenix.maggio.library.ui.setupTopBarInView
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import fi.selbenix.booklibraryui.R as BookLibraryUiR

class BooksTopBarController(
    context: Context,
    userProfile: UserProfile,
    private val insetsFlow: StateFlow<*>,
    private val scope: CoroutineScope,
) : ActionBarProvider {
    /**
     * These are nullable only so that onDestroyView can release them; setTopBar checks each before
     * use.
     */
    private var context: Context? = context
    private var layoutInflater: LayoutInflater? = LayoutInflater.from(context)
    private var userProfile: UserProfile? = userProfile
    private var appLogoProvider: AppLogoProvider? = AppLogoProvider()

    private var insetsJob: Job? = null

    /**
     * A PublishSubject delivers only clicks that happen after a subscriber attaches; earlier taps
     * are not replayed.
     */
    private val buttonClickSubject = PublishSubject.create<ActionBarProvider.ButtonClick>()
    override val onButtonClicked: Observable<ActionBarProvider.ButtonClick> get() = buttonClickSubject

    override fun actionBar(
        buttonToShow: Int?,
        frontSection: String?,
        actionBarContainerView: ViewGroup,
        actionBarView: ViewGroup,
    ): Single<ActionBarProvider.ExtraContents>? {
        // The featured button gets the logo and full title; any other value shows a back button.
        // The short title is used only when both inputs are null, so actionBar(null, null, ...)
        // gives back button plus short title.
        return when (buttonToShow) {
            BookLibraryUiR.id.booklibraryui_navigation_featured -> setTopBar(
                actionBarView,
                showBackButton = false,
                shortTitle = false,
            )
            else -> setTopBar(
                actionBarView,
                showBackButton = true,
                shortTitle = buttonToShow == null && frontSection == null,
            )
        }
    }

    override fun onDestroyView() {
        context = null
        layoutInflater = null
        userProfile = null
        appLogoProvider = null
    }

    /**
     * Returns null as soon as any released field is missing, which is the state after
     * onDestroyView.
     */
    @Suppress("ReturnCount")
    private fun setTopBar(
        parent: ViewGroup,
        showBackButton: Boolean,
        shortTitle: Boolean,
    ): Single<ActionBarProvider.ExtraContents>? {
        val layoutInflater = this.layoutInflater ?: return null
        val userProfile = this.userProfile ?: return null
        val context = this.context ?: return null
        val appLogoProvider = this.appLogoProvider ?: return null

        // An existing m_tabbar_content in the parent is bound again so repeated calls do not add a
        // second bar; otherwise a new one is inflated and attached to the parent.
        val binding =
            parent
                .findViewById<View>(R.id.m_tabbar_content)
                ?.let(MButtonsTabbarContentBinding::bind)
                ?: MButtonsTabbarContentBinding.inflate(
                    layoutInflater,
                    parent,
                    true,
                )

        val topBarConfig = userProfile.appConfig?.topBarConfig

        val appLogo = binding.mAppLogo
        val navigationMode = userProfile.appConfig?.navigationMode ?: NavigationMode.AUTO

        // WITH_BUTTONS forces the logo to the left; other modes use the configured position,
        // defaulting to LEFT.
        val maggioAppLogoPosition = if (navigationMode == NavigationMode.WITH_BUTTONS) {
            AppLogoPosition.LEFT
        } else {
            userProfile.appConfig?.appLogoPosition ?: AppLogoPosition.LEFT
        }

        val frontSectionButtons = mutableListOf<String>()
        val buttonActions = mutableMapOf<String, () -> Unit>()

        // The Downloads button appears only with the short title and a downloads config, and it is
        // placed before the configured front section buttons; tapping it emits BookActions.
        if (shortTitle && topBarConfig?.downloadsConfig != null) {
            frontSectionButtons.add("Downloads")
            buttonActions["Downloads"] = {
                buttonClickSubject.onNext(ActionBarProvider.ButtonClick.BookActions)
            }
        }

        frontSectionButtons.addAll(frontSectionButtons(topBarConfig))

        // The back action emits Back on the click stream, and its presence also decides the title
        // mode below.
        val backAction = if (showBackButton) {
            {
                buttonClickSubject.onNext(ActionBarProvider.ButtonClick.Back)
            }
        } else {
            null
        }

        val topBarTitleMode = when (backAction) {
            // Logo mode reads the configured position directly, so unlike maggioAppLogoPosition it
            // is not forced to LEFT under WITH_BUTTONS.
            null -> TopBarTitleMode.Logo(
                maggioAppLogoPosition = userProfile.appConfig?.appLogoPosition
                    ?: AppLogoPosition.LEFT,
            )
            else -> TopBarTitleMode.Back
        }

        parent.setupTopBarInView(
            topBarConfig = topBarConfig,
            frontSectionButtonEnabled = frontSectionButtons,
            showAppLogo = topBarTitleMode,
            frontSectionActions = buttonActions,
            onBackButtonTapped = backAction,
        )

        // The app logo is adjusted only in logo mode, when no back button is shown.
        if (backAction == null) {
            adjustAppLogo(
                context,
                appLogo,
                appLogoProvider,
                navigationMode,
                maggioAppLogoPosition,
            )
        }

        // Each call replaces the previous call's collector in scope, and the top bar insets are
        // reapplied on every emission.
        insetsJob?.cancel()
        insetsJob = insetsFlow
            .onEach(binding.setTopBarInsets())
            .launchIn(scope)

        // The Single maps the bar's miniplayer view into extra contents paired with the default
        // miniplayer config.
        return binding.root
            .miniplayerView()
            .map { miniplayerView ->
                ActionBarProvider.ExtraContents(contents = miniplayerView, config = defaultMiniplayerConfig())
            }
    }
}
