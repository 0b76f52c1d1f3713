/*
 * Single-method callback that WebViewWrapper invokes when its view detects a double tap.
 */
package fi.selbenix.common.ui

fun interface DoubleTapListener {
    fun onDoubleTap()
}
