package fi.selbenix.common

/**
 * Alpha builds show extra settings and allow WebView debugging; this build is not one.
 */
object AlphaBuildSettings {
    @JvmStatic
    fun isAlphaBuild(): Boolean = false
}
