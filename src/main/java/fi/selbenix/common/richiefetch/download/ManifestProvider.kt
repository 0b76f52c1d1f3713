package fi.selbenix.common.richiefetch.download

import fi.selbenix.common.richiefetch.manifest.Manifest

/**
 * Gives a download its manifest, on the main thread.
 */
interface ManifestProvider {
    fun interface Completion {
        fun onComplete(manifest: Manifest?, success: Boolean)
    }

    fun start(completion: Completion)

    fun cancel()
}
