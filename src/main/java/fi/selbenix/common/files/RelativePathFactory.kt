package fi.selbenix.common.files

import java.io.File

/**
 * Converts paths under basePath to relative ones and back, so stored paths survive a move of the
 * base directory.
 */
class RelativePathFactory(private val basePath: String) {
    fun relativePath(absolutePath: String): String = File(absolutePath).relativeTo(File(basePath)).path

    fun absolutePath(relativePath: String): String = File(basePath, relativePath).path
}
