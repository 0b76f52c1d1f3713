package fi.selbenix.maggio.library.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import fi.selbenix.booklibraryui.MiniplayerConfig
import fi.selbenix.maggio.library.Provider
import io.reactivex.Single
import io.reactivex.disposables.Disposable

/**
 * The views of a top bar set up by [setupTopBarInView]; [buttons] by label.
 */
class TopBarBindings(
    val topBar: ViewGroup,
    val controls: LinearLayout,
    val backButton: Button?,
    val titleView: TextView,
    val buttons: Map<String, Button>,
)

/**
 * Sets up the top bar in this view (the tab bar content m_tabbar_content inside it, or the view
 * itself): a back button when [onBackButtonTapped] is given and the title mode is not the logo,
 * the title of [showAppLogo], and one button per label of [frontSectionButtonEnabled], selected
 * when [bookmarkState] says so and running its action of [frontSectionActions]. Each call replaces
 * the controls of the previous one.
 */
fun View.setupTopBarInView(
    topBarConfig: TopBarConfig?,
    frontSectionButtonEnabled: List<String>,
    showAppLogo: TopBarTitleMode,
    bookmarkState: Map<String, Boolean> = emptyMap(),
    frontSectionActions: Map<String, () -> Unit> = emptyMap(),
    onBackButtonTapped: (() -> Unit)?,
): TopBarBindings {
    val host = (if (id == R.id.m_tabbar_content) this else findViewById(R.id.m_tabbar_content) ?: this) as ViewGroup
    val controls = host.findViewById(R.id.m_top_bar_controls) ?: LinearLayout(context).also {
        it.id = R.id.m_top_bar_controls
        it.orientation = LinearLayout.HORIZONTAL
        it.gravity = Gravity.CENTER_VERTICAL
        host.addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }
    controls.removeAllViews()
    val tintColor = topBarConfig?.tintColor?.colorForCurrentTheme(context)
    topBarConfig?.backgroundColor?.let { host.setBackgroundColor(it.colorForCurrentTheme(context)) }
    host.findViewById<View>(R.id.m_app_logo)?.visibility = if (showAppLogo is TopBarTitleMode.Logo) View.VISIBLE else View.GONE

    fun barButton(label: String, action: (() -> Unit)?) = Button(context, null, android.R.attr.borderlessButtonStyle).apply {
        text = label
        isAllCaps = false
        tintColor?.let { setTextColor(it) }
        setOnClickListener { action?.invoke() }
    }

    val backButton = if (onBackButtonTapped != null && showAppLogo !is TopBarTitleMode.Logo) {
        barButton(context.getString(R.string.ui_top_bar_back), onBackButtonTapped).also { controls.addView(it) }
    } else {
        null
    }
    val titleView = TextView(context).apply {
        text = (showAppLogo as? TopBarTitleMode.Title)?.title
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        setTextSize(TypedValue.COMPLEX_UNIT_SP, topBarConfig?.titleConfig?.size?.toFloat() ?: 18f)
        (topBarConfig?.titleConfig?.colorGroup?.colorForCurrentTheme(context) ?: tintColor)?.let { setTextColor(it) }
        visibility = if (showAppLogo is TopBarTitleMode.Title) View.VISIBLE else View.INVISIBLE
    }
    controls.addView(titleView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    val buttons = frontSectionButtonEnabled.associateWith { label ->
        barButton(label, frontSectionActions[label]).also {
            it.isSelected = bookmarkState[label] == true
            controls.addView(it)
        }
    }
    return TopBarBindings(host, controls, backButton, titleView, buttons)
}

/**
 * The top bar of a screen in [view], with a back button running [onBack] unless [titleMode] is the
 * logo. [tabBarIdentifiers] are the labels of the bar's buttons, which have no actions here.
 */
fun setupTopBarInView(
    view: View,
    topBarConfig: TopBarConfig?,
    tabBarIdentifiers: List<String>,
    titleMode: TopBarTitleMode,
    onBack: () -> Unit,
): TopBarBindings = view.setupTopBarInView(
    topBarConfig = topBarConfig,
    frontSectionButtonEnabled = tabBarIdentifiers,
    showAppLogo = titleMode,
    onBackButtonTapped = onBack,
)

/**
 * Shows the app logo in [imageView] at [position]; without a logo the view is hidden. With
 * [NavigationMode.WITH_BUTTONS] the section buttons take the bar's middle, so the logo keeps to
 * the start.
 */
fun adjustAppLogo(
    context: Context,
    imageView: ImageView,
    appLogoProvider: AppLogoProvider,
    navigationMode: NavigationMode,
    position: AppLogoPosition,
) {
    val logo: Drawable = appLogoProvider.appLogo(context) ?: run {
        imageView.visibility = View.GONE
        return
    }
    imageView.setImageDrawable(logo)
    imageView.visibility = View.VISIBLE
    val gravity = if (position == AppLogoPosition.CENTER && navigationMode != NavigationMode.WITH_BUTTONS) {
        Gravity.CENTER
    } else {
        Gravity.START or Gravity.CENTER_VERTICAL
    }
    when (val params = imageView.layoutParams) {
        is FrameLayout.LayoutParams -> params.gravity = gravity
        is LinearLayout.LayoutParams -> params.gravity = gravity
    }
    imageView.requestLayout()
}

/**
 * The place for the book library's miniplayer in the top bar of this view (m_tabbar_content, or
 * the view itself); it is made on the first call.
 */
fun View.miniplayerView(): Single<View> {
    val host = (if (id == R.id.m_tabbar_content) this else findViewById(R.id.m_tabbar_content) ?: this) as ViewGroup
    val container = host.findViewById(R.id.m_miniplayer_container) ?: FrameLayout(context).also {
        it.id = R.id.m_miniplayer_container
        host.addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
    return Single.just(container)
}

/**
 * The book library's miniplayer settings for the app's top bars: the library's defaults.
 */
fun defaultMiniplayerConfig(): MiniplayerConfig = MiniplayerConfig()

/**
 * Shows the miniplayer place of this top bar while the app has a book library.
 */
fun TopBarBindings.manageMiniplayer(): Disposable =
    topBar.miniplayerView()
        .zipWith(Provider.bookLibraryController.single) { view, controller -> view to controller.value }
        .subscribe({ (view, controller) ->
            view.visibility = if (controller != null) View.VISIBLE else View.GONE
        }, { error -> fi.selbenix.common.Log.warn(error) })
