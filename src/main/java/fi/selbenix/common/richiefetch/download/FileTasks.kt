package fi.selbenix.common.richiefetch.download

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.RunnableQueue
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.Executor

/**
 * Runs [task] on [executor], then hands its result to [completion] on [callbackQueue]; an
 * IOException counts as failure.
 */
internal fun runFileTask(executor: Executor, callbackQueue: RunnableQueue, completion: IFileDownload.Completion, task: () -> Boolean) {
    executor.execute {
        val success = try {
            task()
        } catch (e: IOException) {
            Log.warn(e)
            false
        }
        callbackQueue.postDelayed(0) { completion.onComplete(success) }
    }
}

internal fun moveFile(from: File, to: File) {
    to.parentFile?.mkdirs()
    if (!from.renameTo(to)) {
        throw IOException("Can't move $from to $to")
    }
}

/**
 * The SHA-256 of the file's content, in lower-case hexadecimal.
 */
internal fun File.sha256(): String {
    val digest = MessageDigest.getInstance("SHA-256")
    inputStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        var count = input.read(buffer)
        while (count >= 0) {
            digest.update(buffer, 0, count)
            count = input.read(buffer)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}
