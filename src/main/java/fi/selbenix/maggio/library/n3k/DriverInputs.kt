package fi.selbenix.maggio.library.n3k

import java.io.File

/** The files (fonts, images) a layout may name. */
fun interface AssetAccess {
    /** Null when there is no such file. */
    fun file(name: String): File?
}

/** Where the layout engine reports problems with a layout specification. */
interface StylingLog {
    fun warn(message: String, metadata: Map<String, Any?> = emptyMap())
}

/** The integrations of the app (ads and the like) that a layout may place. */
interface SDKIntegrations

/** The feed section being laid out; [name] picks the screen layouts meant for it. */
data class FeedSectionInfo(val name: String?)

/** The view being laid out: its [name] and the text [scale] the user chose. */
data class ViewInfo(val name: String, val scale: Double)
