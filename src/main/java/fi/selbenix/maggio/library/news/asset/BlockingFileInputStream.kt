package fi.selbenix.maggio.library.news.asset

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.concurrent.CountDownLatch

/**
 * A stream handed out before its content exists: reads wait until [bytesAreInMemory] supplies
 * the bytes, then return them.
 */
class BlockingFileInputStream : InputStream() {
    private val ready = CountDownLatch(1)

    @Volatile
    private var content: InputStream = ByteArrayInputStream(ByteArray(0))

    fun bytesAreInMemory(bytes: ByteArray) {
        content = ByteArrayInputStream(bytes)
        ready.countDown()
    }

    override fun read(): Int {
        ready.await()
        return content.read()
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        ready.await()
        return content.read(b, off, len)
    }

    override fun available(): Int = if (ready.count == 0L) content.available() else 0
}
