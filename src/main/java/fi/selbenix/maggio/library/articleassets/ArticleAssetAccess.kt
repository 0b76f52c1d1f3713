/*
 * Resolves an asset name to a local file. It asks the article assets manager obtained from
 * Provider first. Otherwise it falls back to the directory from the assetsDir lambda, which is
 * read anew on each lookup. The fallback returns only files that exist and whose canonical path
 * stays under that directory.
 */
package fi.selbenix.maggio.library.articleassets

import fi.selbenix.common.rx.valueOrNull
import fi.selbenix.maggio.library.Provider
import java.io.File
import java.io.IOException

public class ArticleAssetAccess(private val assetsDir: () -> String?) {
    private suspend fun articleAsset(localName: String): File? {
        return Provider.asyncOptionalSingle { articleAssetsManager }.valueOrNull()?.value?.assetFile(localName)
    }

    public suspend fun asset(localName: String): File? {
        val articleAssetFile = articleAsset(localName)

        return if (articleAssetFile != null) {
            articleAssetFile
        } else {
            val assetsDir = assetsDir()

            if (assetsDir != null) {
                val file = File(assetsDir, localName)
                // Canonical paths resolve .. segments, so a name such as ../other.png that points
                // outside assetsDir is refused even when the file exists.
                if (isInsideDirectory(File(assetsDir, ""), file) && file.exists()) {
                    file
                } else {
                    null
                }
            } else {
                null
            }
        }
    }

    private fun isInsideDirectory(directory: File, file: File): Boolean {
        return try {
            val basePath = directory.canonicalPath
            // The trailing separator keeps /data/assets from matching a sibling such as
            // /data/assets2.
            val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
            file.canonicalPath.startsWith(prefix)
        } catch (e: IOException) {
            false
        }
    }
}
