package fi.selbenix.maggio.library

import android.content.Intent
import android.view.View
import android.webkit.WebView
import fi.selbenix.ads.AdView
import fi.selbenix.idleMainLooperUntil
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter
import fi.selbenix.maggio.library.ui.LibraryActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The program's start: LibraryApplication, then the launcher activity, against the backend
 * stand-in on the port the app's server resources name.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppStartFixture() {
    @Test
    fun launchSyncsTheAppConfigAndOpensTheLibrary() {
        val next = launchApp(application)
        assertEquals(LibraryActivity::class.java.name, next.component?.className)
        assertNotNull(Provider.async)

        val files = application.filesDir
        assertTrue(File(files, "assetpack/paywall.html").isFile)
        idleMainLooperUntil { File(files, "editions/catalog/catalog.sqlite3").isFile && File(files, "maggionews2").list()?.size == 2 }
        assertTrue(File(files, "editions/catalog/catalog.sqlite3").isFile)
        assertEquals(2, File(files, "maggionews2").list()?.size)

        idleMainLooperUntil { server.posted().any { it.path == "/analytics" } }
        assertTrue(server.posted().any { it.path == "/analytics" })

        val library = Robolectric.buildActivity(LibraryActivity::class.java, next).setup().get()
        assertFalse(library.isFinishing)
        // The app config's welcome screen: its trigger script runs, and the asset pack's page shows.
        idleMainLooperUntil { WelcomeViewPresenter.preferences(application).contains("trigger_state_identifier_welcome") }
        val pages = webViews(library.window.decorView).map { shadowOf(it).lastLoadDataWithBaseURL?.baseUrl }
        assertTrue(pages.toString(), pages.any { it?.endsWith("assetpack/welcome.html") == true })

        // The app's ads: the selector and the ads it lists are downloaded at the start. A push
        // notification opens an article; the app config's article sequence puts a slot ad after it,
        // which shows the ad the selector picks and reports an impression once swiped past.
        val adStates = File(files, "richieads/adstates.json")
        idleMainLooperUntil { adStates.isFile && "mraid-demo" in adStates.readText() }
        assertTrue(File(files, "richieads/slotads/mraid-demo/index.html").isFile)
        val push = Intent(next).putExtra("publisher-item-id", "news-1")
        val reader = Robolectric.buildActivity(LibraryActivity::class.java, push).setup().get()
        val swiper = newsSwiper(reader)
        swiper.currentItem = 1
        val adView = views(swiper).filterIsInstance<AdView>().single()
        idleMainLooperUntil { adView.childCount > 0 }
        val adPage = adView.getChildAt(0) as WebView
        idleMainLooperUntil { shadowOf(adPage).lastLoadedUrl != null }
        assertEquals("file://" + File(files, "richieads/slotads/mraid-demo/index.html").path, shadowOf(adPage).lastLoadedUrl)
        // Robolectric's web view renders nothing; the page's end is reported as a browser would.
        shadowOf(adPage).webViewClient.onPageFinished(adPage, shadowOf(adPage).lastLoadedUrl)
        swiper.currentItem = 2
        idleMainLooperUntil { server.posted().any { "impression" in it.bodyText() } }
        assertTrue(server.posted().any { "impression" in it.bodyText() && "mraid-demo" in it.bodyText() })
    }

    private fun webViews(view: View): List<WebView> = views(view).filterIsInstance<WebView>()
}
