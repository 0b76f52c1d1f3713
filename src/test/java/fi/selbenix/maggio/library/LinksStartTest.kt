package fi.selbenix.maggio.library

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.webkit.WebChromeClient
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import fi.selbenix.booklibraryui.BooksDetailFragment
import fi.selbenix.idleMainLooperUntil
import fi.selbenix.signIn
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.ui.AssetWebViewFragment
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.editions.EditionOpenerFragment
import fi.selbenix.maggio.library.ui.editions.EditionOpeningInfo
import fi.selbenix.swiper.SwiperView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Links from the program's start: the app config's link script reads the stand-in site's links,
 * which the manifest hands to the app.
 */
@RunWith(RobolectricTestRunner::class)
class LinksStartTest : AppStartFixture() {
    @Test
    fun linksOpenTheirTargets() {
        launchApp(application)
        assertEquals(2, newsSwiper(open("news/articles/news-2/article.html")).currentItem)
        // The edition opener comes and goes: the user has no right to the edition.
        val opened = mutableListOf<Fragment>()
        open("edition/11111111-1111-4111-8111-111111111111?page=2") {
            it.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentCreated(manager: FragmentManager, fragment: Fragment, state: Bundle?) { opened += fragment }
            }, false)
        }
        idleMainLooperUntil { opened.any { it is EditionOpenerFragment } }
        val edition = opened.filterIsInstance<EditionOpenerFragment>().single().requireArguments().getParcelable<EditionOpeningInfo>(EditionOpenerFragment.ARG_OPENING_INFO)
        assertEquals(EditionOpeningInfo.Id("11111111-1111-4111-8111-111111111111", 2), edition)
        assertEquals("epaper", open("tab/epaper").intent.getStringExtra("tab-id"))
        // A section link opens its feed (at the app config's section base URL, with the link's
        // parameters, a number as the link gave it) in the article swiper.
        val section = open("section/sports.json?edition=daily&page=2")
        var sectionSwiper: SwiperView? = null
        idleMainLooperUntil { sectionSwiper = views(section.window.decorView).filterIsInstance<SwiperView>().firstOrNull(); sectionSwiper != null }
        assertEquals(1, sectionSwiper?.adapter?.count)
        assertNotNull(Provider.async!!.newsFeedProviderFactory.getNewsFeedProvider("http://127.0.0.1:8080/news/feeds/sports.json?edition=daily&page=2", null, emptySet()).feed)
        val signInPage = open("asset/sign-in.html")
        assertShown(signInPage, AssetWebViewFragment::class.java)
        // The asset page's file input for images and videos: the picker offers both, and the
        // photo a camera app writes to the given place goes to the page.
        val cameraApp = ComponentName("com.example.camera", "com.example.camera.Capture")
        shadowOf(application.packageManager).addActivityIfNotPresent(cameraApp)
        shadowOf(application.packageManager).addIntentFilterForActivity(cameraApp, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        val webView = assetPage(signInPage, "sign-in.html")!!
        var uploaded: Array<Uri>? = null
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, { uploaded = it }, imagesAndVideos)
        val chooser = shadowOf(signInPage).nextStartedActivityForResult.intent
        val picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf("image/*", "video/*"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)?.toList())
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
        shadowOf(signInPage).receiveResult(chooser, Activity.RESULT_OK, Intent())
        idleMainLooperUntil { uploaded != null }
        assertEquals(listOf(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)), uploaded?.toList())
        assertNotNull(assetPage(open("page/register.html#part2"), "register.html#part2"))
        assertShown(open("podcast?feed=" + Uri.encode("http://127.0.0.1:8080/books/podcasts/daily.xml")), BooksDetailFragment::class.java)

        // The external sign-in's return, with the user's token from the stand-in's sign-in service.
        val token = signIn(server, "reader@example.com", "reader-password")
        openIntent(application, Intent(Intent.ACTION_VIEW, Uri.parse("selbenixlogin://signed-in?token=$token&email=reader@example.com")))
        assertEquals("reader@example.com", Provider.static.userProfile.userName)

        // Without a remote article presenter, a link to an article that isn't loaded opens nothing
        // and tells its caller so.
        var articleOpened: Boolean? = null
        val userProfile = Provider.static.userProfile
        NewsArticleOpener(PushNewsArticleProvider(userProfile.appConfig!!.tabConfigurations!!), userProfile, section, null)
            .openArticleId("news-9", null, NavigationSource.UniversalLink, shouldDisableSwiping = false, updateFrontTab = false) { articleOpened = it }
        idleMainLooperUntil { articleOpened != null }
        assertEquals(false, articleOpened)
    }

    private fun open(path: String, created: (LibraryActivity) -> Unit = {}) =
        openIntent(application, Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8080/$path")), created)

    private val imagesAndVideos = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*", "video/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    private fun assertShown(activity: FragmentActivity, type: Class<*>) {
        idleMainLooperUntil { activity.supportFragmentManager.fragments.any(type::isInstance) }
        assertTrue(activity.supportFragmentManager.fragments.toString(), activity.supportFragmentManager.fragments.any(type::isInstance))
    }
}
