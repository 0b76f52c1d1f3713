package fi.selbenix.maggio.library

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import fi.selbenix.ads.AdView
import fi.selbenix.awaitWithMainLooper
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.Edition
import fi.selbenix.editions.reader.EditionsReaderActivity
import fi.selbenix.idleMainLooperUntil
import fi.selbenix.signIn
import fi.selbenix.maggio.library.ui.LibraryActivity
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The e-paper reader from the program's start: the stand-in's first daily edition, opened in the
 * reader, is swiped through by finger. (Each start test class runs in a process of its own, so
 * this one has a single test.)
 */
@RunWith(RobolectricTestRunner::class)
class ReaderStartTest : AppStartFixture() {
    @Test
    fun readerShowsTheEditionsAdPageAndAnAdPlacedAtReadingTimeAndReportsItsEvents() {
        val (library, reader) = openReader()
        val root = reader.get().window.decorView
        // The edition's ad page follows its first page; leaving it posts its impression.
        swipe(root)
        assertEquals(1, views(root).filterIsInstance<AdView>().size)
        swipe(root)
        idleMainLooperUntil { impressions() == 1 }
        assertEquals(0, views(root).filterIsInstance<AdView>().size)
        // The fourth move places an ad after the spread read (the first page): two ads follow it.
        swipe(root, back = true)
        swipe(root, back = true)
        idleMainLooperUntil { impressions() == 2 }
        swipe(root)
        assertEquals(1, views(root).filterIsInstance<AdView>().size)
        swipe(root)
        assertEquals(1, views(root).filterIsInstance<AdView>().size)
        idleMainLooperUntil { impressions() == 3 }
        assertEquals(3, impressions())

        // The editions SDK writes its events out when the app goes to the background.
        reader.pause().stop()
        library.pause().stop()
        val swiped = { server.posted().any { it.path == "/analytics" && "did_navigate_to_page" in it.bodyText() && "\"Swipe\"" in it.bodyText() } }
        idleMainLooperUntil { idle(); swiped() }
        assertTrue(swiped())
    }

    /**
     * The library, and the reader opened on the edition. The editions SDK is given the token of the
     * stand-in's subscriber, signed in with its sign-in service (as EditionsTest does), whose rights
     * the stand-in's issue metadata answers.
     */
    private fun openReader(): Pair<ActivityController<LibraryActivity>, ActivityController<EditionsReaderActivity>> {
        val library = Robolectric.buildActivity(LibraryActivity::class.java, launchApp(application)).setup()
        idleMainLooperUntil { File(application.filesDir, "richieads/slotads/native-demo").isDirectory && Provider.editionsStandalone.get() != null }
        val editions = Provider.editionsStandalone.get()!!.editions
        val token = signIn(server, "subscriber@example.com", "subscriber-password")
        editions.updateTokenProvider(object : TokenProvider {
            override val hasToken = true

            override fun token(reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger, completion: (String?) -> Unit) =
                completion(token)
        })
        val edition = awaitWithMainLooper { suspendCancellableCoroutine<Edition?> { c -> editions.editionProvider.edition(DAILY_14) { c.resume(it) } } }!!
        val intent = awaitWithMainLooper { suspendCancellableCoroutine<Intent?> { c -> editions.editionPresenter.editionIntent(edition) { intent, _ -> c.resume(intent) } } }!!
        val reader = Robolectric.buildActivity(EditionsReaderActivity::class.java, intent).setup()
        idle()
        return library to reader
    }

    private fun impressions(): Int = server.posted().count { "\"impression\"" in it.bodyText() && "native-demo" in it.bodyText() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** A finger's swipe across the reader: to the next spread, or [back] to the one before. */
    private fun swipe(root: View, back: Boolean = false) {
        val y = root.height / 2f
        val (from, to) = if (back) root.width * 0.1f to root.width * 0.9f else root.width * 0.9f to root.width * 0.1f
        val start = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, from, y, 0))
        for (step in 1..10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            root.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, from + (to - from) * step / 10, y, 0))
        }
        root.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to, y, 0))
        idle()
    }

    private companion object {
        val DAILY_14: UUID = UUID.fromString("11111111-1111-4111-8111-111111111111")
    }
}
