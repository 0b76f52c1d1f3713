package fi.selbenix.common

/**
 * Alpha builds show extra settings and allow WebView debugging. A build is one when it sets the
 * system property "alpha.build" to true (the pom's property of that name, see README).
 */
object AlphaBuildSettings {
    @JvmStatic
    fun isAlphaBuild(): Boolean = System.getProperty("alpha.build").toBoolean()
}
