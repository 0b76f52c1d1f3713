/*
 * Runs the ads library end to end under Robolectric. A local backend server is started on the port
 * of the ads URL resource. An AdManager downloads the selector and slot ads into the app's files
 * directory. The tests then check the files written, flight choice, the views made for native and
 * MRAID ads, impression posts and MRAID event handling. idleUntil turns the main looper so
 * background results arrive, and the server started by a test is stopped after it.
 */
package fi.selbenix.ads

import fi.selbenix.idleMainLooperUntil
import android.app.Activity
import android.graphics.Rect
import android.view.View.MeasureSpec
import android.webkit.WebView
import android.widget.ImageView
import fi.selbenix.ads.interfaces.MraidAppEvent
import fi.selbenix.common.KeyValueStore
import fi.selbenix.common.StorageOption
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.stubs.backend.BackendServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL

/**
 * The ads library against the backend stand-in, which serves stubs/backend/data on the port of the
 * richie_ads_url resource; app "demo" has a native ad in slot "front" and an MRAID ad in "article".
 */
@RunWith(RobolectricTestRunner::class)
class AdsTest {

    /**
     * Gives the MRAID test's key-value store a file of its own, removed after each test.
     */
    @get:Rule
    val temp = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    private var server: BackendServer? = null
    /**
     * Lazy, so app.filesDir is read only when a test first uses these paths; the tests look for
     * the manager's downloads under them.
     */
    private val base by lazy { File(app.filesDir, "richieads") }
    private val slotAds by lazy { File(base, "slotads") }

    @After
    fun stop() {
        // Null-safe, because only the tests that call adManagerWithSlotAds start a server.
        server?.stop()
    }

    private fun idleUntil(done: () -> Boolean) {
        // If the condition still fails after the 20-second wait, the assertion stops the test with
        // "timed out", instead of letting it go on with missing state.
        idleMainLooperUntil(done)
        assertTrue("timed out", done())
    }

    /**
     * Creates the manager and starts its slot ads as Editions does, then waits for the ads.
     */
    private fun adManagerWithSlotAds(): AdManager {
        // The port comes from the richie_ads_url string, so the manager's requests reach this
        // server.
        server = BackendServer(URL(app.getString(fi.selbenix.maggio.library.standalone.R.string.richie_ads_url)).port).apply { start() }
        val manager = InternalAccessor.createAdManager(app, "demo", StorageOption.INTERNAL, AppdataNetworkingImpl(app))
        var complete = false
        // The listener is added before slot ads are switched on, so a completion reported at once
        // is still caught.
        manager.addSlotListener(object : AdManager.SlotListener {
            override fun onAllAdsComplete() {
                complete = true
            }

            override fun onAdSelectorInjected() {}
        })
        InternalAccessor.setUsesSlotAdsInternal(manager)
        idleUntil { complete }
        return manager
    }

    @Test
    fun downloadsTheSelectorAndTheAdsAndPicksAnAdForAFilledSlot() {
        val manager = adManagerWithSlotAds()

        val adStates = File(base, "adstates.json")
        // The state file is polled until it names both ads. It is keyed by the slot-ads directory
        // path, and each ad maps to the zip it came from.
        idleUntil { adStates.exists() && adStates.readText().let { "native-demo" in it && "mraid-demo" in it } }
        val states = JSONObject(adStates.readText()).getJSONObject(slotAds.path)
        assertEquals("http://127.0.0.1:8080/ads/demo/native-ad.zip", states.getString("native-demo"))
        assertEquals("http://127.0.0.1:8080/ads/demo/mraid-ad.zip", states.getString("mraid-demo"))
        assertTrue(File(base, "adselector/adselector.js").exists())
        assertTrue(File(slotAds, "native-demo/richiead-index.json").exists())
        assertTrue(File(slotAds, "mraid-demo/index.html").exists())

        // The selector gives the native ad for "front", and null for a slot it has no ad for.
        val flight = manager.nextFlightForSlot("front")!!
        assertEquals("native-demo", flight.ad.identifier)
        assertEquals("front", flight.slotName)
        assertNull(manager.nextFlightForSlot("sidebar"))
    }

    @Test
    fun adViewShowsNativeAndMraidAdsAndReportsImpressions() {
        val manager = adManagerWithSlotAds()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        val nativeAdView = AdView(activity)
        var loaded: Ad? = null
        // The callback sets loaded once the ad is configured. The first child is then a NativeView
        // whose first child is the image, which is waited on until its drawable arrives.
        nativeAdView.configure(manager.nextFlightForSlot("front")!!) { loaded = it }
        idleUntil { loaded != null }
        val nativeView = nativeAdView.getChildAt(0) as NativeView
        val image = nativeView.getChildAt(0) as ImageView
        idleUntil { image.drawable != null }

        // Appearing and then disappearing should lead to an impression post to the server. Its
        // path and payload ad identifier are checked, and the selector's state file is waited on
        // until it records the ad.
        nativeAdView.didAppear()
        nativeAdView.didDisappear()
        idleUntil { server!!.posted().any { "impression" in it.bodyText() } }
        val impression = server!!.posted().first { "impression" in it.bodyText() }
        assertEquals("/ads/demo/analytics", impression.path)
        assertEquals("native-demo", JSONObject(impression.bodyText()).getJSONObject("payload").getString("adIdentifier"))
        val selectorState = File(base, "adselector/state.json")
        idleUntil { selectorState.exists() && "native-demo" in selectorState.readText() }

        val mraidAdView = AdView(activity)
        // For the MRAID ad a WebView is added and loaded with the local index.html as a file URL.
        // mraid.js must sit beside that file.
        mraidAdView.configure(manager.nextFlightForSlot("article")!!, null)
        idleUntil { mraidAdView.childCount > 0 }
        val webView = mraidAdView.getChildAt(0) as WebView
        idleUntil { shadowOf(webView).lastLoadedUrl != null }
        assertEquals("file://" + File(slotAds, "mraid-demo/index.html").path, shadowOf(webView).lastLoadedUrl)
        assertTrue(File(slotAds, "mraid-demo/mraid.js").exists())

        // An ad view disposed while its config is still being read never shows the ad.
        val disposed = AdView(activity)
        var didNotAppear = false
        disposed.addViewDidNotAppearCallback { didNotAppear = true }
        disposed.configure(Ad("mraid-demo", URL("http://127.0.0.1:8080/ads/demo/mraid-ad.zip"), slotAds), null)
        // The assertion follows without turning the looper, so the did-not-appear callback must
        // already have run within dispose.
        disposed.dispose()
        assertTrue(didNotAppear)

        // With its content files gone, an ad falls back to the MRAID view; its placeholder image
        // is still there for the reader to draw.
        File(slotAds, "native-demo/richiead-index.json").delete()
        val missing = AdView(activity)
        missing.configure(Ad("native-demo", URL("http://127.0.0.1:8080/ads/demo/native-ad.zip"), slotAds), null)
        idleUntil { missing.childCount > 0 }
        assertTrue(missing.getChildAt(0) is WebView)
        // Even after the looper has turned for the missing view, the disposed view never gained a
        // child.
        assertEquals(0, disposed.childCount)
        // With the flag true, the placeholder is returned, 9 pixels wide. With false, or for an ad
        // with no folder, the result is null.
        assertEquals(9, AdManager.getPlaceholderImage("native-demo", slotAds, true)!!.width)
        assertNull(AdManager.getPlaceholderImage("native-demo", slotAds, false))
        assertNull(AdManager.getPlaceholderImage("gone", slotAds, true))
    }

    @Test
    fun multiPageAdLaysOutItsPagerWithinItsOwnBounds() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val listener = object : NativeView.Listener {
            override fun onLinkClicked(url: String) {}

            override fun onPageChange(pageIndex: Int) {}
        }
        val ad = Ad("native-demo", URL("http://127.0.0.1:8080/ads/demo/native-ad.zip"), slotAds)
        // Built directly with an empty JSON config and Runnable::run as an executor that runs
        // tasks in place, so no manager or server is needed.
        val view = NativeMultiPageView(activity, ad, JSONObject(), Runnable::run, listener, false)
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY))
        // Laid out with its top at 100 in the parent; the assertion below checks the pager still
        // spans 0,0 to 300,200 in the view's own coordinates.
        view.layout(0, 100, 300, 300)

        val pager = view.getChildAt(0)
        assertEquals(Rect(0, 0, 300, 200), Rect(pager.left, pager.top, pager.right, pager.bottom))
    }

    @Test
    fun mraidEventsCloseStoreParametersAndReportLinks() {
        // The store's executor runs each task in place, so a write is readable on the next line.
        val store = KeyValueStore(File(temp.root, "parameters.json")) { it.run() }
        val logged = mutableListOf<JSONObject>()
        // The first lambda collects each logged payload, so the open-URL report can be read back.
        val processor = RichieMraidEventProcessor({ _, _, payload -> logged += payload!! }, store, MraidNativeRequest(AppdataNetworkingImpl(app)))
        val events = mutableListOf<MraidAppEvent>()
        processor.setAppEvents { events += it }
        val scripts = mutableListOf<String>()
        processor.setCallbackHandler { scripts += it }

        // The close message comes out as the single app event MraidAppEvent.Close.
        processor.handleEventMessage("richie.close", "{}", null, "mraid-demo", app)
        assertEquals(listOf(MraidAppEvent.Close), events)

        processor.handleEventMessage("richie.setGlobalPersistedParameter", """{"payload":{"key":"seen","value":"yes"}}""", null, "mraid-demo", app)
        assertEquals("yes", store.get("seen"))
        // Request identifier 7 is passed back in the callback script, with the value as an escaped
        // JSON string argument.
        processor.handleEventMessage("richie.getGlobalPersistedParameter", """{"requestIdentifier":7,"payload":{"key":"seen"}}""", null, "mraid-demo", app)
        assertEquals("""richie.sdk.executeCallback(7, "{\"value\":\"yes\"}")""", scripts.single())
        // A max-age of 0 removes the key instead of storing "no".
        processor.handleEventMessage("richie.setGlobalPersistedParameter", """{"payload":{"key":"seen","value":"no","max-age":0}}""", null, "mraid-demo", app)
        assertNull(store.get("seen"))

        // A URL holding quotes and a backslash checks that the logged payload keeps it unchanged.
        val url = "https://example.com/?q=\"a\\b\""
        processor.postMraidOpenUrl(url, "native-demo", app)
        assertEquals(url, logged.single().getString("url"))
        assertEquals("native-demo", logged.single().getString("adIdentifier"))
    }
}
