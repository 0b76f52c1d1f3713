package fi.selbenix.maggio.library

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import fi.selbenix.ads.AdView
import fi.selbenix.idleMainLooperUntil
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.analytics.PageViewAnalyticsEventWriter
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.library.ui.NavigationSource
import java.io.File
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Articles from the program's start, opened by a push: saving one, its own-ads banner, and the
 * meter overlay of a metered one. Robolectric's web views run no JavaScript: a page's script is
 * played by calling the bridge the app gives the page, and a page's link by handing it to the web
 * view's client, as the web view would. (Each start test class runs in a process of its own, so
 * this one has a single test.)
 */
@RunWith(RobolectricTestRunner::class)
class ArticlesStartTest : AppStartFixture() {
    @Test
    fun articlesAreSavedShowTheirOwnAdsAndMeteredOnesTheirOverlay() {
        val next = launchApp(application)
        Robolectric.buildActivity(LibraryActivity::class.java, next).setup()
        idleMainLooperUntil { File(application.filesDir, "richieads/slotads/native-demo").isDirectory && Provider.async?.entitlementsProvider?.jwt != null }
        val push = Intent(next).putExtra("publisher-item-id", "news-1")
        val reader = Robolectric.buildActivity(LibraryActivity::class.java, push).setup().get()
        val root = reader.window.decorView
        val swiper = newsSwiper(reader)

        // Saving and unsaving the article: the list service adds it, then removes it.
        idleMainLooperUntil { bookmark(root) != null }
        bookmark(root)!!.performClick()
        idleMainLooperUntil { bookmark(root)?.isSelected == true && listed().contains("news-1") }
        assertEquals(listOf("POST"), server.posted().filter { "/lists/" in it.path }.map { it.method })
        bookmark(root)!!.performClick()
        idleMainLooperUntil { bookmark(root)?.isSelected == false && server.posted().any { it.method == "DELETE" } }
        assertEquals("/bookshelf/lists/saved-articles/items/news-1", server.posted().single { it.method == "DELETE" }.path)
        assertFalse(listed().contains("news-1"))
        assertEquals(false, bookmark(root)?.isSelected)
        assertNotEquals(application.getString(R.string.ui_saved_articles_update_failed), ShadowToast.getTextOfLatestToast())

        // The article's page asks for an own-ads banner of its slot and places it.
        val article = webViews(swiper).first { shadowOf(it).lastLoadedUrl?.contains("news-1") == true }
        val bridge = shadowOf(article).getJavascriptInterface("RichieBridge")
        val postMessage = bridge.javaClass.getMethod("postMessage", String::class.java, String::class.java, String::class.java).apply { isAccessible = true }
        val slot = """{"provider":"richie","adData":{"slotName":"article-banner"}}"""
        postMessage.invoke(bridge, "richie.insertNewsArticleAds", """{"payload":{"slots":[$slot]}}""", "")
        idleMainLooperUntil { views(article).any { it is AdView } }
        postMessage.invoke(bridge, "richie.placeNewsArticleAd", """{"payload":{"slot":$slot,"coordinates":{"x":0,"y":120}}}""", "")
        idleMainLooperUntil { views(article).first { it is AdView }.parent.let { (it as View).visibility == View.VISIBLE } }
        val banner = views(article).filterIsInstance<AdView>().single()
        assertEquals(View.VISIBLE, (banner.parent as View).visibility)
        assertTrue(views(banner).any { it.javaClass.simpleName == "NativeView" })

        // The metered article shows the meter overlay; the overlay's sign-in link opens sign-in,
        // and only closing the overlay to read the article uses a free article.
        val paywall = Provider.async!!.paywall!!
        swiper.currentItem = 2
        var overlay: WebView? = null
        idleMainLooperUntil { overlay = page(root, "paymeter-overlay.html"); overlay != null }
        assertEquals(0, paywall.numberOfUsedFreeArticles)
        assertTrue(shadowOf(overlay!!).webViewClient.shouldOverrideUrlLoading(overlay!!, request("richie-purchase-flow://sign-in")))
        idleMainLooperUntil { page(root, "sign-in.html") != null }
        assertEquals(0, paywall.numberOfUsedFreeArticles)
        views(overlay!!.parent as View).filterIsInstance<Button>().single().performClick()
        idleMainLooperUntil { paywall.numberOfUsedFreeArticles == 1 && page(root, "paymeter-overlay.html") == null }
        assertEquals(1, paywall.numberOfUsedFreeArticles)
        assertEquals(null, page(root, "paymeter-overlay.html"))

        // A page left before its article is looked up still has its page view written, as does
        // the page left by closing. The two navigations run on a pool in either order.
        val pageViews = PageViewAnalyticsEventWriter()
        val ids = listOf("sports-1", "news-1")
        for (id in ids) {
            pageViews.onNavigatedToPage(NewsArticleIdentification(id), NavigationSource.SectionFront, Gesture.LEFT_SWIPE, id, 0, 0, 0, false)
        }
        idleMainLooperUntil { ids.all { posted("Article: page view started", it) } }
        pageViews.onClose()
        idleMainLooperUntil { ids.all { posted("Article: page view", it) } }
        assertTrue(ids.all { posted("Article: page view", it) })
    }

    /** Whether the event [name] is posted to the analytics server with the article's id as its section. */
    private fun posted(name: String, id: String): Boolean = server.posted().filter { it.path == "/analytics" }.map { JSONObject(it.bodyText()) }
        .any { it.getString("name") == name && it.getJSONObject("attributes").optString("Section") == id }

    private fun bookmark(root: View): Button? = views(root).filterIsInstance<Button>().firstOrNull { it.text == "Bookmark" }

    /** The saved articles the list service has now. */
    private fun listed(): String = URL(server.baseUrl() + "bookshelf/lists/saved-articles/items").readText()

    private fun webViews(view: View): List<WebView> = views(view).filterIsInstance<WebView>()

    /** The shown web view that has loaded the asset pack page [name]. */
    private fun page(root: View, name: String): WebView? =
        webViews(root).firstOrNull { it.isAttachedToWindow && shadowOf(it).lastLoadDataWithBaseURL?.baseUrl?.endsWith("assetpack/$name") == true }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
}
