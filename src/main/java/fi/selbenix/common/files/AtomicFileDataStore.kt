package fi.selbenix.common.files

import android.util.AtomicFile
import java.io.File

/**
 * Keeps one blob of data in a file. A write replaces the whole file atomically, so a crash during
 * a write leaves the previous data readable.
 */
class AtomicFileDataStore(file: File) {
    private val atomicFile = AtomicFile(file)

    /**
     * Returns null when nothing has been written yet.
     */
    fun read(): ByteArray? = if (atomicFile.baseFile.exists()) atomicFile.readFully() else null

    fun write(data: ByteArray) {
        val stream = atomicFile.startWrite()
        try {
            stream.write(data)
            atomicFile.finishWrite(stream)
        } catch (e: Exception) {
            atomicFile.failWrite(stream)
            throw e
        }
    }
}
