package fi.selbenix.maggio.library

import android.app.Application
import android.content.Intent
import android.webkit.WebView
import fi.selbenix.idleMainLooperUntil
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.swiper.SwiperView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The activity the platform picks for [intent] (the launcher, through the manifest's filters) once
 * the app has started, and the library it starts ([created] sees it before it starts).
 */
fun openIntent(application: Application, intent: Intent, created: (LibraryActivity) -> Unit = {}): LibraryActivity {
    val target = application.packageManager.queryIntentActivities(intent, 0).single().activityInfo
    assertEquals(LaunchActivity::class.java.name, target.name)
    Robolectric.buildActivity(LaunchActivity::class.java, Intent(intent).setClassName(application, target.name)).setup()
    var next: Intent? = null
    idleMainLooperUntil { next = shadowOf(application).nextStartedActivity; next != null }
    val library = Robolectric.buildActivity(LibraryActivity::class.java, next).create()
    created(library.get())
    return library.start().postCreate(null).resume().visible().get()
}

/** The article swiper of the news feed (its two articles with a slot ad between). */
fun newsSwiper(library: LibraryActivity): SwiperView {
    var swiper: SwiperView? = null
    idleMainLooperUntil { swiper = views(library.window.decorView).filterIsInstance<SwiperView>().firstOrNull(); swiper?.adapter?.count == 3 }
    return checkNotNull(swiper) { "No article swiper" }
}

/** The web view that shows asset pack page [page] (a file name, with its URL fragment if any). */
fun assetPage(library: LibraryActivity, page: String): WebView? {
    val find = { views(library.window.decorView).filterIsInstance<WebView>().firstOrNull { shadowOf(it).lastLoadDataWithBaseURL?.baseUrl?.endsWith("/$page") == true } }
    idleMainLooperUntil { find() != null }
    return find()
}
