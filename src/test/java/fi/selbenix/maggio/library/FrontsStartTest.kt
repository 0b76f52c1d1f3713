package fi.selbenix.maggio.library

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.commitNow
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.booklibraryui.Tab
import fi.selbenix.idleMainLooperUntil
import fi.selbenix.maggio.library.localnews.LocalNews3000Fragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.library.ui.editions.downloads.DownloadedEditionsFragment
import fi.selbenix.maggio.library.ui.editions.latesteditions.LatestEditionsFragment
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.URL

/**
 * The library's fronts from the program's start, on the stand-in's app config, feeds and asset
 * pack (whose layout specification lays the 320 dp screen out in two columns, 8 dp apart).
 */
@RunWith(RobolectricTestRunner::class)
class FrontsStartTest : AppStartFixture() {
    @Test
    fun theLibraryShowsItsFrontsAndTabs() {
        val intent = launchApp(application)
        val library = Robolectric.buildActivity(LibraryActivity::class.java, intent).setup().get()
        val bar = views(library.window.decorView).filterIsInstance<BottomNavigationView>().single()
        assertEquals(listOf("News", "Sports", "Books", "Downloaded", "Settings"), (0 until bar.menu.size()).map { bar.menu.getItem(it).title.toString() })

        // The news tab's front: the featured article over both columns, the next one in the first.
        val first = item(library.window.decorView, "First news article")
        val second = item(library.window.decorView, "Second news article")
        assertEquals(listOf(8, 8, 304), (first.layoutParams as FrameLayout.LayoutParams).let { listOf(it.leftMargin, it.topMargin, it.width) })
        val secondFrame = second.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(8, 148), listOf(secondFrame.leftMargin, secondFrame.width))
        assertEquals(first.layoutParams.height + 16, secondFrame.topMargin)
        idleMainLooperUntil { (views(second).filterIsInstance<ImageView>().single().drawable as? BitmapDrawable) != null }
        assertTrue(views(second).filterIsInstance<ImageView>().single().drawable is BitmapDrawable)

        // The default style's save toggle shows the second article unsaved; a tap saves it.
        assertTrue(views(first).none { it is CheckBox })
        val toggle = views(second).filterIsInstance<CheckBox>().single()
        assertFalse(toggle.isChecked)
        idleMainLooperUntil { Provider.async?.entitlementsProvider?.jwt != null }
        toggle.performClick()
        assertTrue(toggle.isChecked)
        idleMainLooperUntil { server.posted().any { "/lists/" in it.path } }
        assertTrue("news-2" in server.posted().single { "/lists/" in it.path }.bodyText())

        // Swiping to the e-paper page writes the section's events.
        val pager = views(library.window.decorView).filterIsInstance<ViewPager>().single()
        pager.currentItem = 1
        idleMainLooperUntil { library.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.any { it is LatestEditionsFragment } }
        val editions = library.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<LatestEditionsFragment>().single()
        idleMainLooperUntil { server.posted().any { "Section front: Open" in it.bodyText() && "epaper" in it.bodyText() } }
        assertTrue(server.posted().any { "Section front: Open" in it.bodyText() && "epaper" in it.bodyText() })

        // A tap on a front item opens the article swiper at that article.
        pager.currentItem = 0
        second.performClick()
        assertEquals(2, newsSwiper(library).currentItem)

        // The first article's impression beacon was requested once, and a feeds update lays the
        // front out anew without requesting it again (the beacons' queue runs in order, so one
        // posted after the new layout is requested after its beacons).
        Provider.async!!.newsFeedsUpdatedNotifier.feedsUpdated()
        idleMainLooperUntil { first.parent == null }
        Provider.async!!.newsFeedProviderFactory.impressionBeaconPoster.post(URL(server.baseUrl() + "news/beacons/after-layout"))
        idleMainLooperUntil { server.posted().any { it.path == "/news/beacons/after-layout" } }
        assertEquals(1, server.posted().count { it.path == "/news/beacons/news-1" })
        // The new layout's toggle shows the saved article as saved.
        assertTrue(views(item(library.window.decorView, "Second news article")).filterIsInstance<CheckBox>().single().isChecked)

        // A push's tab id selects the editable feed's front; the books tab shows the book library.
        val push = Robolectric.buildActivity(LibraryActivity::class.java, Intent(intent).putExtra("tab-id", "sports")).setup().get()
        item(push.window.decorView, "Sports article")
        assertTrue(push.supportFragmentManager.fragments.any { it is LocalNews3000Fragment && it.isVisible })
        val pushBar = views(push.window.decorView).filterIsInstance<BottomNavigationView>().single()
        pushBar.selectedItemId = 2
        idleMainLooperUntil { views(push.window.decorView).any { it.id == Tab.BOOKS.navigationId } }
        assertTrue(views(push.window.decorView).any { it.id == Tab.PODCASTS.navigationId })

        // Reselecting a tab scrolls its page to the top: the Downloaded tab's empty list stays as
        // it is, and Settings' list comes back to its first row.
        pushBar.selectedItemId = 3
        val downloaded = push.supportFragmentManager.fragments.filterIsInstance<DownloadedEditionsFragment>().single()
        pushBar.selectedItemId = 3
        pushBar.selectedItemId = 4
        val settingsList = push.requireViewById<RecyclerView>(R.id.settings_recycler_view)
        val firstShown = { (settingsList.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() }
        idleMainLooperUntil { (settingsList.adapter?.itemCount ?: 0) > 0 }
        settingsList.scrollToPosition(settingsList.adapter!!.itemCount - 1)
        idleMainLooperUntil { firstShown() > 0 }
        assertTrue(firstShown() > 0)
        pushBar.selectedItemId = 4
        idleMainLooperUntil { firstShown() == 0 }
        assertEquals(0, firstShown())

        // A page's view goes and comes back while its fragment stays (as pages and tabs out of
        // sight may): nothing the old view started runs on in the fragment's own scope.
        for (page in listOf(editions, downloaded)) {
            page.parentFragmentManager.commitNow { detach(page) }
            page.parentFragmentManager.commitNow { attach(page) }
            assertTrue(page.lifecycleScope.coroutineContext.job.children.none())
        }
    }

    /** The front item showing [title], once it is laid out. */
    private fun item(root: View, title: String): View {
        var titleView: View? = null
        idleMainLooperUntil { titleView = views(root).filterIsInstance<TextView>().firstOrNull { it.text == title }; titleView != null }
        return checkNotNull(titleView) { "No front item $title" }.parent as View
    }
}
