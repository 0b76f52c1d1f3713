package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.Helpers
import java.io.File

/** The last known items of each list, one file per list under [cacheRoot]. */
class ListAPICache(private val cacheRoot: File) {
    private fun file(listId: String) = File(cacheRoot, "${Helpers.sha256Hash(listId)}.json")

    fun read(listId: String): String? = Helpers.loadStringFromDisk(file(listId))

    fun write(listId: String, content: String) {
        cacheRoot.mkdirs()
        Helpers.saveStringToDisk(file(listId), content)
    }
}
