package fi.selbenix.editions.reader.rendering

import fi.selbenix.stubs.pagerenderer.PageRenderer

/**
 * The page renderer's process-wide start: its native library is loaded once, when the app starts.
 */
object IssueRenderingLifecycle {
    @JvmStatic
    fun loadNativeLibraries() {
        PageRenderer.load()
    }
}
