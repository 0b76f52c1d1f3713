package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.provider.Settings
import fi.selbenix.common.Log
import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.news.ArticleContext
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter
import kotlinx.coroutines.CoroutineScope

/**
 * Shows the library's modal views: the privacy policy, the welcome screens, the sign-in, register
 * and paywall web views, asset pages, the push settings and the development screen. Every call
 * after [invalidate] does nothing.
 */
class NavigationCoordinator(
    private var privacyPolicyPresenter: PrivacyPolicyPresenterInterface?,
    private var welcomePresenter: WelcomeViewPresenter?,
    private var signInPresenter: PurchaseFlowViewPresenter?,
    private var registerPresenter: PurchaseFlowViewPresenter?,
    private var editionsPaywallPresenter: PurchaseFlowViewPresenter?,
    private var purchasePaywallPresenter: PurchaseFlowViewPresenter?,
    private var purchaseFlowViewPresenterFactory: PurchaseFlowViewPresenterFactory?,
    private var fragmentPresenter: FragmentPresenter?,
    private val userProfile: UserProfile,
    @Suppress("unused") private val oauth2LoginManager: OAuth2LoginManager?,
    private var activity: Activity?,
    private val scope: CoroutineScope,
) {
    private var assetPresenter: PurchaseFlowViewPresenter? = null

    /**
     * Shows the privacy policy when consent is still needed; [completion] runs once nothing more
     * is to be shown.
     */
    fun showModalPrivacyPolicyFragmentIfNeeded(completion: () -> Unit) {
        val presenter = privacyPolicyPresenter ?: return completion()
        presenter.showIfNeeded(completion)
    }

    fun showPrivacyPolicyFragment() {
        privacyPolicyPresenter?.show()
    }

    /**
     * The welcome screens of the app config that are due; [completion] runs when they are done.
     */
    fun showModalWelcomeViewIfNeeded(completion: () -> Unit) {
        val presenter = welcomePresenter ?: return completion()
        if (userProfile.appConfig?.showOnLaunchConfigurations.isNullOrEmpty()) return completion()
        presenter.opportuneTimeToDisplayWelcomeView(completion)
    }

    @JvmOverloads
    fun showModalSignInView(userInfo: Map<String, String>, articleContext: ArticleContext? = null) {
        present(signInPresenter, userInfo, articleContext)
    }

    @JvmOverloads
    fun showModalRegisterUserView(userInfo: Map<String, String>, articleContext: ArticleContext? = null) {
        present(registerPresenter, userInfo, articleContext)
    }

    /**
     * The purchase paywall; the editions paywall stands in when there is no purchase paywall.
     */
    fun showIapPaywallView(userInfo: Map<String, String>) {
        present(purchasePaywallPresenter ?: editionsPaywallPresenter, userInfo, null)
    }

    /**
     * Shows the asset pack page [name] over the library. [fragment] is the URL fragment the link
     * named, if any.
     */
    @JvmOverloads
    fun showViewFromAsset(name: String, fragment: String? = null) {
        val factory = purchaseFlowViewPresenterFactory ?: run {
            Log.warn { "No asset pack to show $name" }
            return
        }
        Log.debug { "Showing asset $name${fragment?.let { "#$it" }.orEmpty()}" }
        assetPresenter?.dispose(true)
        assetPresenter = factory.presenterFromAsset(
            assetName = name,
            urlFragment = fragment,
            coroutineScope = scope,
            onPurchaseComplete = { assetPresenter?.dispose(true); assetPresenter = null },
        ).also { it.presentView() }
    }

    /**
     * The system's notification settings of this app.
     */
    fun showPushNotificationSettingsUI() {
        val activity = activity ?: return
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(android.net.Uri.fromParts("package", activity.packageName, null))
        }
        activity.startActivity(intent)
    }

    fun openSettingsDevelopmentScreen() {
        fragmentPresenter?.presentFragment(SettingsDevelopmentScreenFragment(), "SettingsDevelopmentScreen", true)
    }

    fun invalidate() {
        assetPresenter?.dispose(false)
        assetPresenter = null
        welcomePresenter?.invalidate()
        privacyPolicyPresenter = null
        welcomePresenter = null
        signInPresenter = null
        registerPresenter = null
        editionsPaywallPresenter = null
        purchasePaywallPresenter = null
        purchaseFlowViewPresenterFactory = null
        fragmentPresenter = null
        activity = null
    }

    private fun present(presenter: PurchaseFlowViewPresenter?, userInfo: Map<String, String>, articleContext: ArticleContext?) {
        if (presenter == null) {
            Log.warn { "No purchase flow view to present" }
            return
        }
        presenter.presentView(articleContext, PurchaseFlowViewPresenter.InjectionContextDefault(userInfo))
    }
}
