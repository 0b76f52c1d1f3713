package fi.selbenix.maggio.library

import android.app.Activity
import android.widget.Button
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.idleMainLooperUntil
import fi.selbenix.maggio.library.standalone.R

/** Opens the library's Settings, the bottom bar's last tab. */
fun showSettings(library: Activity) {
    val bar = library.requireViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar)
    bar.selectedItemId = bar.menu.size() - 1
}

/** The shown button with [text], once the library shows one. */
fun button(library: Activity, text: String): Button {
    var button: Button? = null
    idleMainLooperUntil { button = views(library.window.decorView).filterIsInstance<Button>().lastOrNull { it.text == text && it.isShown }; button != null }
    return checkNotNull(button) { "No button $text" }
}
