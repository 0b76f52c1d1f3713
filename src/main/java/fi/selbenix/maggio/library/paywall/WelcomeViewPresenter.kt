/*
 * Shows the app config's launch screens one after another inside a container view, skipping
 * screens already marked shown and screens whose trigger script declines.
 * opportuneTimeToDisplayWelcomeView filters the configured list, stores the callback and starts
 * presentNextViewIfAvailable, which works through the remaining list by recursion. A screen's
 * optional trigger JavaScript receives an environment object and that screen's saved state, and
 * the state it returns is written back to preferences. When a screen's purchase flow completes,
 * the screen is marked shown and the next one is presented; once none remain, the callback runs
 * and is cleared.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import android.content.SharedPreferences
import android.view.ViewGroup
import androidx.core.content.edit
import fi.selbenix.common.Log
import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.entitlements.Jwt
import fi.selbenix.maggio.library.io.model.ShowOnLaunchConfiguration
import io.reactivex.Single
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class WelcomeViewPresenter(
    private val htmlProvider: AssetPackHtmlProvider,
    private val containerView: ViewGroup,
    private val preferences: SharedPreferences,
    private val legacyPreferences: SharedPreferences,
    private val purchaseManager: PurchaseManager?,
    private val paywallIapContext: PaywallIapContext?,
    private val paywall: NewsPaywall?,
    private val userProfile: UserProfile,
    private val scope: CoroutineScope,
) {

    /**
     * Created on the first trigger evaluation and reused for later screens until invalidate
     * releases it.
     */
    private var jsEngine: JavaScriptEngine? = null
    /**
     * Cleared right after it is invoked, so one run calls it at most once.
     */
    private var closeCallback: (() -> Unit)? = null
    /**
     * Non-null while a screen is presented; it blocks a second run and gives
     * notifyOnRestoredPurchases the active presenter.
     */
    private var currentScreen: Screen? = null

    class Screen(
        val screen: ShowOnLaunchConfiguration,
        val presenter: PurchaseFlowViewPresenter,
    )

    private fun close() {
        closeCallback?.invoke()
        closeCallback = null
    }

    private fun prefsKeyForIdentifier(identifier: String) =
        "view_identifier_$identifier"

    private fun prefsKeyForTriggerState(identifier: String) =
        "trigger_state_identifier_$identifier"

    /**
     * An empty list ends the run. Otherwise the head is tried, and the rest is presented either at
     * once (trigger declined, asset missing) or later from the flow's completion callback.
     */
    private fun presentNextViewIfAvailable(remainingScreens: List<ShowOnLaunchConfiguration>) {
        val screen = remainingScreens.firstOrNull() ?: run {
            currentScreen = null
            close()
            return
        }
        // minus drops only the first element equal to screen, so [A, B, C] leaves [B, C].
        val alternativeRemainingScreens = remainingScreens.minus(screen)

        // A screen without a trigger script is always presented if its asset exists; with a
        // script, the script decides.
        val htmlFile = screen.triggerJs?.let {
                if (shouldShowScreen(screen)) {
                    AssetPackHtmlFile.File(screen.asset)
                } else {
                    Log.debug { "Trigger JavaScript determined to not show screen: ${screen.identifier}" }
                    presentNextViewIfAvailable(alternativeRemainingScreens)
                    return
                }
            } ?: AssetPackHtmlFile.File(screen.asset)

        if (htmlProvider.file(htmlFile) != null) {
            val accessInformation: Single<String> = legacyAccessInformation()

            val presenter = PurchaseFlowViewPresenter(
                htmlProvider,
                htmlFile,
                containerView,
                paywall,
                paywallIapContext,
                accessInformation,
                scope
            )
            presenter.setListener(
                PurchaseFlowInteractor(
                    presenter,
                    purchaseManager,
                    paywallIapContext
                ) {
                    // Marked shown before advancing, so a later run filters this screen out.
                    saveClosedScreen(screen)
                    presentNextViewIfAvailable(alternativeRemainingScreens)
                })
            presenter.presentView()
            currentScreen = Screen(screen, presenter)
        } else {
            Log.warn { "Asset not found for screen: $screen" }
            presentNextViewIfAvailable(alternativeRemainingScreens)
        }
    }

    private fun saveClosedScreen(screen: ShowOnLaunchConfiguration) {
        // This set is held in the companion object, so it outlives this presenter for the rest of
        // the process.
        shownConfigIdentifiersForCurrentSession += screen.identifier
        if (screen.shouldPersistShownFlagInPreferences) {
            preferences.edit {
                putBoolean(prefsKeyForIdentifier(screen.identifier), true)
            }
        }
    }

    private fun shouldShowScreen(screen: ShowOnLaunchConfiguration): Boolean {
        // Callers only reach this with a trigger present, so this early return is not hit from
        // presentNextViewIfAvailable.
        val trigger = screen.triggerJs ?: return false
        try {
            val engine = jsEngine ?: JavaScriptEngine().also { jsEngine = it }

            // With no token, the payload is null; org.json's put drops a key given null, so the
            // environment has no token field.
            val payloadJson = userProfile.distfreeToken?.let { token ->
                Jwt(token).payloadJson
            }
            val tokenObject = payloadJson?.let { JSONObject(it) }

            val environment = JSONObject().apply {
                put("token", tokenObject)
                put("platform", "android")
                put("version", 202506010)
            }

            // Escaped so the JSON can be embedded in a double-quoted JavaScript string literal
            val environmentJson = environment.toString().replace("\\", "\\\\").replace("\"", "\\\"")

            // The first evaluation gets an empty object; the stored text is escaped like the
            // environment so it fits inside a quoted literal.
            val storedState = preferences.getString(
                prefsKeyForTriggerState(screen.identifier),
                "{}"
            ).let { it?.replace("\\", "\\\\")?.replace("\"", "\\\"") }

            // The trigger must define a function trigger(environment, state) that returns an
            // object with shouldShow and state. JSON.stringify makes the result a string for the
            // cast below.
            val script =
                "$trigger\n JSON.stringify(trigger(JSON.parse(\"$environmentJson\"), JSON.parse(\"$storedState\")))"

            val result = engine.evaluate(script) as String

            val resultObject = JSONObject(result)
            val shouldShow = resultObject.getBoolean("shouldShow")
            // The returned state is saved and passed back at the next evaluation, so it carries
            // over between launches.
            val updatedState = resultObject.get("state").toString()

            preferences.edit {
                putString(prefsKeyForTriggerState(screen.identifier), updatedState)
            }

            return shouldShow
        } catch (e: Exception) {
            Log.error(e)
            val coreInfo: Map<String, String?> =
                mapOf(
                    "Exception class" to e::class.java.name,
                    "Exception message" to e.message
                )
            RichieErrorReporting.sendErrorReport(
                "Error processing launch screen trigger",
                "Context",
                coreInfo
            )

            return false
        }
    }

    /**
     * A later trigger evaluation creates a new engine.
     */
    fun invalidate() {
        jsEngine?.close()
        jsEngine = null
    }

    /**
     * Marks the current screen shown but does not advance to the next one.
     */
    fun notifyOnRestoredPurchases() {
        currentScreen?.let {
            it.presenter.onRestorePurchases()
            saveClosedScreen(it.screen)
        }
    }

    fun opportuneTimeToDisplayWelcomeView(callback: () -> Unit) {
        if (currentScreen != null) {
            Log.debug { "Already showing launch views." }
            return
        }

        // Without an app config the method returns before storing the callback, so that callback
        // never runs.
        val screensToShow = userProfile.appConfig?.showOnLaunchConfigurations ?: return
        // Screens that accept the legacy flag count as shown if the legacy welcome view was shown before.
        val welcomeViewShownBefore = legacyPreferences.getBoolean("welcome_view_shown_once_key", false)
        screensToShow.forEach {
            if (it.acceptLegacyFlag && welcomeViewShownBefore) {
                saveClosedScreen(it)
            }
        }

        // alwaysDisplay screens stay in the list. Others stay only when they are absent from
        // preferences or from the session set, depending on their persist flag, so screens marked
        // by the legacy loop above drop out.
        val remainingScreens = screensToShow.filter {
            it.alwaysDisplay || ! if (it.shouldPersistShownFlagInPreferences) {
                preferences.contains(
                    prefsKeyForIdentifier(it.identifier)
                )
            } else {
                shownConfigIdentifiersForCurrentSession.contains(it.identifier)
            }
        }

        // When nothing remains, the callback is neither stored nor invoked.
        if (remainingScreens.isNotEmpty()) {
            closeCallback = callback
            presentNextViewIfAvailable(remainingScreens)
        }
    }

    companion object {
        private val shownConfigIdentifiersForCurrentSession = mutableSetOf<String>()

        fun preferences(context: Context): SharedPreferences =
            context.getSharedPreferences("welcome_view_prefs", Context.MODE_PRIVATE)
    }
}
