/*
 * Builds a DriverFactory with inert collaborators: articles get no date text and events are
 * dropped. Each test then makes a driver for a width and section from one fixed layout
 * specification. The driver's StylingLog adds each warning's metadata to warnings, which lets a
 * test inspect errors raised while views are built. Articles differ only in style and in whether
 * they have an image URL. The tests check item frames against the grid's column arithmetic, how a
 * failing save-toggle expression is handled, and that no driver is made when no screen layout
 * fits.
 */
package fi.selbenix.maggio.library.n3k

import android.view.ViewGroup
import android.widget.TextView
import fi.selbenix.common.NormalClock
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.maggio.library.news.News3000LayoutViewProvider
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleDateFormatting
import fi.selbenix.maggio.library.util.StringProvider
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The n3k engine's layout of a feed on the column grid of a layout specification. */
@RunWith(RobolectricTestRunner::class)
class DriverTest {
    private val factory = DriverFactory(
        object : NewsArticleDateFormatting {
            override fun formatDate(article: NewsArticle): String? = null
        },
        NormalClock(),
        object : EventWriter {
            override fun write(event: Event) = Unit
        },
        TypefaceMetrics(),
        SavedArticles(),
        SharedStateStorage(),
        StringProvider(RuntimeEnvironment.getApplication(), null),
    )

    /**
     * One screen layout from width 300 with three columns, spacing 10 and margin 10, for section
     * News only. Featured spans 2 columns at image ratio 0.5, wide asks for 5, default has ratio
     * 1.0, and failing calls contains with an empty args list.
     */
    private val spec = LayoutSpecification(Json.parseToJsonElement("""
        {"screen_layouts": [{"min_width": 300, "columns": 3, "column_spacing": 10, "margin": 10, "sections": ["News"]}],
         "item_styles": {"featured": {"columns": 2, "image_aspect_ratio": 0.5}, "wide": {"columns": 5},
                         "default": {"image_aspect_ratio": 1.0},
                         "failing": {"save_toggle": {"selected": {"call": {"member": "contains", "of": {"name": "savedArticles"}}, "args": []}}}}}
    """).jsonObject)

    private val warnings = mutableListOf<Map<String, Any?>>()

    /**
     * Yields null when no screen layout matches the width and section, which the last test relies
     * on.
     */
    private fun driver(width: Double, section: String) = factory.makeDriver(
        { null }, spec, object : StylingLog {
            override fun warn(message: String, metadata: Map<String, Any?>) {
                warnings += metadata
            }
        }, object : SDKIntegrations {}, FeedSectionInfo(section), width, { false }, ViewInfo("test", 1.0)
    )

    private fun article(id: String, style: String?, image: Boolean) =
        NewsArticle(feedPublisherId = id, title = id, listLayoutStyle = style, listImageUrl = if (image) "http://127.0.0.1/$id.png" else null)

    @Test
    fun itemsTakeTheirStylesColumnsWhereTheColumnsEndHighest() {
        val items = driver(340.0, "News")!!.layout(listOf(
            article("a", "featured", image = true),
            article("b", null, image = false),
            article("c", "unknown", image = true),
            article("d", "wide", image = false),
        ))
        val (a, b, c, d) = items.map { it.frame }
        // Columns of 100 dp at 10, 120 and 230.
        assertEquals(listOf(10.0, 10.0, 210.0), listOf(a.x, a.y, a.width))
        // Featured spans two columns, 100 + 10 + 100 = 210 wide, and its image is 210 × 0.5 = 105
        // high.
        assertEquals(105.0, items[0].content.imageFrame!!.height, 0.0)
        // The third column is still empty, so b sits at its top beside a.
        assertEquals(listOf(230.0, 10.0, 100.0), listOf(b.x, b.y, b.width))
        // Without a list image URL the item gets no image frame.
        assertNull(items[1].content.imageFrame)
        // An unknown style is the default one; it goes under the shorter item.
        assertEquals(listOf(230.0, b.maxY + 10, 100.0), listOf(c.x, c.y, c.width))
        // The default ratio 1.0 on a 100-wide column gives a 100-high image.
        assertEquals(100.0, items[2].content.imageFrame!!.height, 0.0)
        // A style wider than the grid takes the whole grid, under everything.
        assertEquals(listOf(10.0, maxOf(a.maxY, c.maxY) + 10, 320.0), listOf(d.x, d.y, d.width))
    }

    @Test
    fun aFailingSaveToggleExpressionIsLoggedAndItsItemShowsWithoutTheToggle() {
        val driver = driver(340.0, "News")!!
        val item = driver.layout(listOf(article("a", "failing", image = false))).single()
        val view = News3000LayoutViewProvider(RuntimeEnvironment.getApplication()) { }.view(item, driver) as ViewGroup
        // Only the title text view ("a", the article's id) is built; no toggle view is added.
        assertEquals(listOf("a"), (0 until view.childCount).map { (view.getChildAt(it) as TextView).text.toString() })
        // The contains call gets no arguments, and the logged error carries 1 and 0.
        assertEquals(RunError.BadNumberOfArguments(1, 0), warnings.single()["error"])
    }

    @Test
    fun noDriverWithoutAScreenLayoutForTheWidthAndSection() {
        // 299 is below the layout's min_width of 300, and Sports is not among its sections.
        assertNull(driver(299.0, "News"))
        assertNull(driver(340.0, "Sports"))
    }
}
