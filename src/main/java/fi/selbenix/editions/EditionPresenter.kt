package fi.selbenix.editions

import android.content.Intent

/**
 * Downloads editions and opens them in the reader, downloading first when needed.
 */
public interface EditionPresenter {
    public fun downloadEdition(edition: Edition, listener: DownloadProgressListener)

    /**
     * Starts the reader; completion gets null when it started.
     */
    public fun openEdition(edition: Edition, completion: (OpenError?) -> Unit)

    /**
     * Answers the reader's Intent instead of starting it.
     */
    public fun editionIntent(edition: Edition, completion: (Intent?, OpenError?) -> Unit)
}
