package fi.selbenix.maggio.library

import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.idleMainLooperUntil
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.library.ui.SettingsDevelopmentScreenFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * An alpha build from the program's start: Settings offers the development tools, which open the
 * development screen of the app config.
 */
@RunWith(RobolectricTestRunner::class)
class DevelopmentToolsStartTest : AppStartFixture() {
    @Test
    fun settingsOpensTheDevelopmentScreen() {
        // What an alpha build sets (see README); each start test class runs in a process of its own.
        System.setProperty("alpha.build", "true")
        val library = Robolectric.buildActivity(LibraryActivity::class.java, launchApp(application)).setup().get()
        showSettings(library)
        // The development tools are at the list's end: the user scrolls down to them.
        val list = views(library.window.decorView).filterIsInstance<RecyclerView>().first { it.isShown }
        idleMainLooperUntil { (list.adapter?.itemCount ?: 0) > 0 }
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        button(library, application.getString(R.string.ui_development_tools)).performClick()
        idleMainLooperUntil { library.supportFragmentManager.findFragmentByTag("SettingsDevelopmentScreen") != null }
        assertTrue(library.supportFragmentManager.findFragmentByTag("SettingsDevelopmentScreen") is SettingsDevelopmentScreenFragment)
    }
}
