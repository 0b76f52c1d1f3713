package fi.selbenix.maggio.library.standalone.databinding

import android.view.View

/**
 * The view of id under this one, as the binding's field type.
 */
internal inline fun <reified T : View> View.editionsView(id: Int): T = findViewById<View>(id) as T
