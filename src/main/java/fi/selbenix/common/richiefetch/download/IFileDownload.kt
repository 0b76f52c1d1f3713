package fi.selbenix.common.richiefetch.download

/**
 * Gets one file to [path]. The completion runs on the main thread.
 */
interface IFileDownload {
    fun interface Completion {
        fun onComplete(success: Boolean)
    }

    val path: String

    fun start(completion: Completion)
}
