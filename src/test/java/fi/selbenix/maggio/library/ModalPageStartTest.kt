package fi.selbenix.maggio.library

import android.os.Looper
import android.view.View
import android.widget.Button
import fi.selbenix.maggio.library.ui.LibraryActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A modal asset pack page from the program's start: the welcome page fades in once loaded and
 * goes with its close button.
 */
@RunWith(RobolectricTestRunner::class)
class ModalPageStartTest : AppStartFixture() {
    @Test
    fun modalPageIsShownAndCloses() {
        val library = Robolectric.buildActivity(LibraryActivity::class.java, launchApp(application)).setup().get()
        val page = assetPage(library, "welcome.html")!!
        val root = page.parent as View
        assertEquals(0f, root.alpha)
        // Robolectric's web view renders nothing; the page's end is reported as a browser would.
        shadowOf(page).webViewClient.onPageFinished(page, shadowOf(page).lastLoadDataWithBaseURL.baseUrl)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1f, root.alpha)

        views(root).filterIsInstance<Button>().single().performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(root.parent)
    }
}
