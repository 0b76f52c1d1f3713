package fi.selbenix.common.richiefetch.download

/**
 * Gets a manifest from [manifestProvider], then its files through [session]. [onFinish] runs once:
 * when the download completes, fails or is canceled. Call and hear it on the main thread.
 */
class Download(
    private val manifestProvider: ManifestProvider,
    private val session: DownloadSession,
    private val onFinish: Runnable,
) {
    interface DownloadDelegate {
        /**
         * [completedFiles] of the manifest's [totalFiles] are in place.
         */
        fun onProgress(completedFiles: Int, totalFiles: Int)

        fun onComplete(success: Boolean)
    }

    private var finished = false

    fun start(delegate: DownloadDelegate) {
        val finishing = object : DownloadDelegate {
            override fun onProgress(completedFiles: Int, totalFiles: Int) = delegate.onProgress(completedFiles, totalFiles)

            override fun onComplete(success: Boolean) {
                finish()
                delegate.onComplete(success)
            }
        }
        manifestProvider.start { manifest, success ->
            if (success && manifest != null) session.start(manifest, finishing) else finishing.onComplete(false)
        }
    }

    /**
     * Stops the download after the file being downloaded; the delegate hears nothing more.
     */
    fun cancel() {
        if (finished) return
        finish()
        manifestProvider.cancel()
        session.cancel()
    }

    private fun finish() {
        finished = true
        onFinish.run()
    }
}
