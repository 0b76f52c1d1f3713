package fi.selbenix.maggio.library

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.idleMainLooperUntil
import fi.selbenix.maggio.library.paywall.PaywallJavascriptInterface
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.signIn
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Sign-in from the program's start, on the stand-in's data: a user without a subscription signs in
 * from Settings and is refused the e-paper tab's edition; the stand-in's subscriber signs in,
 * downloads the edition and opens it in the reader (an issue read for the review prompt); signing
 * out ends the rights.
 */
@RunWith(RobolectricTestRunner::class)
class SignInStartTest : AppStartFixture() {
    @Test
    fun aSubscriberSignsInReadsAnEditionAndSignsOut() {
        val library = Robolectric.buildActivity(LibraryActivity::class.java, launchApp(application)).setup().get()

        signInFromSettings(library, "reader@example.com", "reader-password")
        tapEdition(library)
        idleMainLooperUntil { ShadowToast.getTextOfLatestToast() != null }
        val refusal = application.getString(R.string.ui_error_downloading_edition_no_entitlements)
        assertEquals(application.getString(R.string.ui_error_downloading_edition, refusal), ShadowToast.getTextOfLatestToast())
        showSettings(library)
        button(library, application.getString(R.string.ui_sign_out_button_title)).performClick()

        signInFromSettings(library, "subscriber@example.com", "subscriber-password")
        val entitlements = Provider.async!!.entitlementsProvider!!
        idleMainLooperUntil { entitlements.currentEntitlements.any() }
        assertEquals(listOf("daily", "weekly"), entitlements.currentEntitlements.toList())
        tapEdition(library)
        var reader: Intent? = null
        idleMainLooperUntil { reader = shadowOf(application).nextStartedActivity ?: reader; reader?.action == IssueDownloader.ACTION_OPEN_EDITION }
        assertEquals(IssueDownloader.ACTION_OPEN_EDITION, reader?.action)
        assertEquals(DAILY_15.toString(), reader?.getStringExtra(IssueDownloader.EXTRA_EDITION_ID))
        assertEquals(1, Provider.async!!.reviewPromptManager!!.tracker.issuesRead)

        showSettings(library)
        button(library, application.getString(R.string.ui_sign_out_button_title)).performClick()
        button(library, application.getString(R.string.ui_sign_in_button_title))
        val downloads = Provider.editionsStandalone.get()!!.editions.downloadedEditionsProvider
        idleMainLooperUntil { !downloads.isEditionDownloaded(DAILY_15) }
        assertFalse(downloads.isEditionDownloaded(DAILY_15))
        assertFalse(entitlements.currentEntitlements.any())
    }

    /**
     * Settings' sign-in page, filled in; Settings then shows the user and offers to sign out.
     */
    private fun signInFromSettings(library: Activity, email: String, password: String) {
        showSettings(library)
        button(library, application.getString(R.string.ui_sign_in_button_title)).performClick()
        var page: WebView? = null
        idleMainLooperUntil {
            page = views(library.window.decorView).filterIsInstance<WebView>().lastOrNull { shadowOf(it).lastLoadDataWithBaseURL?.baseUrl?.endsWith("sign-in.html") == true }
            page != null
        }
        // Robolectric's web view runs no JavaScript: the test does what the page's script does,
        // posting the form to the stand-in's sign-in service and its answer to the page's bridge.
        val bridge = shadowOf(page).getJavascriptInterface("PaywallBridge") as PaywallJavascriptInterface
        val payload = JSONObject().put("email", email).put("userToken", signIn(server, email, password))
        bridge.postMessage(JSONObject().put("name", "did_sign_in").put("payload", payload).toString())
        button(library, application.getString(R.string.ui_sign_out_button_title))
        assertTrue(views(library.window.decorView).any { it is TextView && it.text == email && it.isShown })
    }

    /** Taps the cover of the e-paper tab (a page of the library group's pager) once it shows. */
    private fun tapEdition(library: Activity) {
        LibraryActivity.goToTab("epaper")
        var cover: View? = null
        idleMainLooperUntil { cover = views(library.window.decorView).firstOrNull { it.id == R.id.m_image && it.isShown }; cover != null }
        cover!!.performClick()
    }

    private companion object {
        val DAILY_15: UUID = UUID.fromString("22222222-2222-4222-8222-222222222222")
    }
}
