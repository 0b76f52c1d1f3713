package fi.selbenix.maggio.library

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import fi.selbenix.common.AdViewProvider
import fi.selbenix.idleMainLooperUntil
import fi.selbenix.maggio.library.ads.AdViewProviderRegistry
import fi.selbenix.maggio.library.ads.configureBannerAdProviders
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.stubs.ads.EmptyAdViewProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Consent from the program's start: the consent platform's stand-in asks on the first start and
 * again from Settings; the answer reaches the ad providers and the MRAID pages' context.
 */
@RunWith(RobolectricTestRunner::class)
// A screen tall enough for the whole settings list.
@Config(qualifiers = "h2000dp")
class ConsentStartTest : AppStartFixture() {
    @Test
    fun consentIsGivenAtTheStartAndChangedInSettings() {
        val library = Robolectric.buildActivity(LibraryActivity::class.java, launchApp(application)).setup().get()
        val async = Provider.async!!
        val adProvider = object : EmptyAdViewProvider("consent-test") {}
        async.adViewProviderRegistry.registerAdProvider(adProvider.id, adProvider)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("ads", "analytics"), async.newsArticleAnalyticsDataAggregator!!.analyticsContextJson()["privacy_policy_accepted_keys"])
        assertEquals("1YNN", adProvider.usPrivacyConsentString)
        // Ad providers set up once the consent is known get it from the start.
        val registry = configureBannerAdProviders(null, null, async.privacyPolicyConsent)
        @Suppress("UNCHECKED_CAST")
        val providers = AdViewProviderRegistry::class.java.getDeclaredField("registeredAdProviders").apply { isAccessible = true }.get(registry) as Map<String, AdViewProvider>
        assertEquals("1YNN", providers.getValue("googleads").usPrivacyConsentString)

        LibraryActivity.goToTab("settings")
        val change = { views(library.window.decorView).filterIsInstance<Button>().firstOrNull { it.text.toString() == "Change privacy settings" } }
        // The settings list lays out its items as frames pass.
        idleMainLooperUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); change() != null }
        change()!!.performClick()
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(emptyList<String>(), async.privacyPolicyConsent!!.acceptedKeys)
        assertEquals("1YYN", adProvider.usPrivacyConsentString)
    }

    private fun answer(button: Int) {
        var dialog: AlertDialog? = null
        idleMainLooperUntil { dialog = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }; dialog != null }
        dialog!!.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
