package fi.selbenix.smartads

import android.os.Looper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The provider against the SDK stand-in, which serves the site it was first configured for.
 */
@RunWith(RobolectricTestRunner::class)
class SmartadsTest {

    private val adData = """{"alternatives":[{"page_id":1,"format_id":2,"max_width":299},{"page_id":3,"format_id":4,"min_width":300}]}"""

    private fun provider(siteId: Int) =
        SmartadsAdViewProvider("""{"smart":{"site_id":$siteId,"base_url":"http://127.0.0.1:8080/"}}""").apply {
            context = RuntimeEnvironment.getApplication()
        }

    @Test
    fun loadsABannerForTheConfiguredSiteOnly() {
        val container = provider(1234).createAdView(adData, 320, 250, null)!!
        assertNull(container.view)
        var loaded = false
        container.load { loaded = true }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(loaded)
        assertNotNull(container.view)

        val otherSite = provider(99).createAdView(adData, 200, 250, null)!!
        var otherLoaded = false
        otherSite.load { otherLoaded = true }
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(otherLoaded)
        assertNull(otherSite.view)
    }
}
