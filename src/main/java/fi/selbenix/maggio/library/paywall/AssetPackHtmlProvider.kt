/*
 * Resolves HTML pages inside the currently loaded asset pack to files on disk, and keeps a copy of
 * mraid.js in that pack's assets directory. Each lookup reads the pack from the source at call
 * time, so results follow whichever pack is loaded and are null while none is. The constructor
 * copies mraid.js once and again for each emitted pack. file maps each page kind to its filename,
 * and relativeAssetParent gives the page's folder as a path relative to the assets directory.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.Helpers
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackSource
import java.io.File

class AssetPackHtmlProvider(
    private val assetPackSource: AssetPackSource,

    // Source of mraid.js, which is copied into the asset pack directory if missing.
    private val mraidFileProvider: () -> File?,
) {
    // Ensure mraid.js now and again whenever a new asset pack is emitted.
    init {
        ensureMraidExists()
        assetPackSource.assetPackObservable.subscribeBy(onNext = { ensureMraidExists() })
                .ignoreDisposable()
    }

    private fun ensureMraidExists() {
        val mraidFile = mraidFileProvider() ?: return
        // Without a loaded pack there is no directory to copy into.
        val assetsDir = assetPack?.assetsDir ?: return
        val destinationFile = File(assetsDir, "mraid.js")
        // An existing copy is kept, so a mraid.js already in the pack is never overwritten.
        if (destinationFile.exists()) {
            return
        }
        Helpers.copyFile(
            mraidFile,
            destinationFile,
        )
    }

    private val assetPack: AssetPack?
        get() = assetPackSource.assetPack

    private val meteredArticleOverlayFile: File?
        get() = htmlFile("paymeter-overlay.html")

    private val paywallOverlayFile: File?
        get() = htmlFile("paywall-overlay.html")

    private val paywallScreenFile: File?
        get() = htmlFile("paywall.html")

    private val registerFile: File?
        get() = htmlFile("register.html")

    private val signInScreenFile: File?
        get() = htmlFile("sign-in.html")

    private fun htmlFile(filename: String): File? {
        return assetPack?.getFile(filename)
    }

    fun file(assetPackHtmlFile: AssetPackHtmlFile): File? {
        // File entries skip the fixed names and look up their filename directly; urlFragment plays
        // no part in the lookup.
        return when (assetPackHtmlFile) {
            AssetPackHtmlFile.PaywallOverlay -> paywallOverlayFile
            AssetPackHtmlFile.MeteredArticleOverlay -> meteredArticleOverlayFile
            AssetPackHtmlFile.PaywallScreen -> paywallScreenFile
            AssetPackHtmlFile.SignInScreen -> signInScreenFile
            AssetPackHtmlFile.Register -> registerFile
            is AssetPackHtmlFile.File -> htmlFile(assetPackHtmlFile.filename)
        }
    }

    val hasAssetPack: Boolean
        get() = assetPack != null

    fun relativeAssetParent(assetPackHtmlFile: AssetPackHtmlFile): String? {
        val assetsDir = assetPack?.assetsDir ?: return null
        val assetsDirFile = File(assetsDir)
        val htmlFile = file(assetPackHtmlFile) ?: return null
        val htmlParent = htmlFile.parent ?: return null
        val htmlFileUri = File(htmlParent).toURI()
        // Example: with an existing assets directory /p, a page at /p/sub/x.html gives "sub/", and
        // a page directly in /p gives an empty string; a parent outside the assets directory comes
        // back as its full URI unchanged.
        return assetsDirFile.toURI().relativize(htmlFileUri).toString()
    }
}
