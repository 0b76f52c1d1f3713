package fi.selbenix.maggio.library.assetpacks

import java.io.File

/**
 * A downloaded asset pack: the HTML pages, scripts, fonts and art in the folder [assetsDir].
 */
class AssetPack(val assetsDir: String) {
    /**
     * The pack's file [name], or null when the pack has none.
     */
    fun getFile(name: String): File? = File(assetsDir, name).takeIf { it.isFile }
}
