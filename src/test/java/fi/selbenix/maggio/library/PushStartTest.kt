package fi.selbenix.maggio.library

import android.app.NotificationManager
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import fi.selbenix.idleMainLooperUntil
import fi.selbenix.maggio.library.notifications.RichiePushFirebaseMessagingService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Push notifications from the program's start: the messaging service registers its token on the
 * stand-in and shows each push; a tap opens that push's target.
 */
@RunWith(RobolectricTestRunner::class)
class PushStartTest : AppStartFixture() {
    @Test
    fun pushShowsANotificationWhoseTapOpensItsTarget() {
        launchApp(application)
        val service = Robolectric.buildService(RichiePushFirebaseMessagingService::class.java).create().get()
        service.onNewToken("firebase-token")
        // Advancing the clock by two seconds lets delayed work run before polling for the register
        // post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        idleMainLooperUntil { server.posted().any { it.path == "/push/register" } }
        assertTrue(server.posted().single { it.path == "/push/register" }.bodyText().contains("firebase-token"))

        // A publisher-item-id targets an article, while web-view-asset-name with url-fragment
        // targets an asset page opened at register.html#part2; the fourth push has no target.
        push(service, "1", "First", "publisher-item-id" to "news-1")
        push(service, "2", "Second", "publisher-item-id" to "news-2")
        push(service, "3", "Page", "web-view-asset-name" to "register.html", "url-fragment" to "part2")
        push(service, "4", "Plain")
        val notifications = shadowOf(application.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(4, notifications.size)
        // Matches on the notification's "android.title" extra; single() throws if no notification
        // or more than one carries the title.
        fun tap(title: String) = openIntent(application, shadowOf(notifications.single { it.extras.getString("android.title") == title }.contentIntent).savedIntent)
        assertEquals(0, newsSwiper(tap("First")).currentItem)
        assertNotNull(assetPage(tap("Page"), "register.html#part2"))
        tap("Plain")
        idleMainLooperUntil { server.posted().any { "Push notification: Tapped" in it.bodyText() } }
        assertTrue(server.posted().any { "Push notification: Tapped" in it.bodyText() })
    }

    private fun push(service: RichiePushFirebaseMessagingService, taskId: String, title: String, vararg data: Pair<String, String>) {
        // Map plus lets a later key win, so a data pair named task_id or title would replace the
        // given one.
        service.onMessageReceived(RemoteMessage.Builder("app@fcm.googleapis.com").setData(mapOf("task_id" to taskId, "title" to title) + data).build())
        shadowOf(Looper.getMainLooper()).idle()
    }
}
