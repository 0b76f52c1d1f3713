/*
 * Hands downloads and openings to the IssueDownloader with listener objects, which are kept in
 * maps keyed by edition id; a second call for the same edition replaces the earlier entry. When
 * init has not yet produced an IssueDownloader, each call answers failure at once and records
 * nothing. The maps are plain mutable maps, so calls stay on the main thread, and
 * OnDiskEditionsUpdater removes the opening listeners of editions it deletes.
 */
package fi.selbenix.editions.internal

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.editions.DownloadProgressListener
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionPresenter
import fi.selbenix.editions.OpenError
import fi.selbenix.editions.R
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import java.util.UUID

/**
 * Starts downloads and openings on the IssueDownloader, once init has made one, and keeps their
 * listeners until they end. Use it on the main thread.
 */
class EditionPresenterImpl(
    private val context: Context,
    editionProvider: OnDiskEditionsProvider,
    downloadedEditionsProvider: DownloadedEditionsProvider,
    private val issueDownloaderProvider: ProviderSingleWrapper<IssueDownloader>,
) : EditionPresenter {
    val onDiskEditionsProvider: OnDiskEditionsProvider = editionProvider
    val downloadOperations: MutableMap<UUID, DownloadOperationListener> = mutableMapOf()
    val issueDownloaderListeners: MutableMap<UUID, IssueDownloader.DownloadCallbacks> = mutableMapOf()

    /**
     * The frame colour of the selected spread in the reader (colour resource
     * richie_editions_spread_selection_color).
     */
    val spreadSelectionFrameColor: Int = ContextCompat.getColor(context, R.color.richie_editions_spread_selection_color)

    override fun downloadEdition(edition: Edition, listener: DownloadProgressListener) {
        // Without an IssueDownloader the listener hears editionDidFailDownload directly and no
        // operation is stored.
        val issueDownloader = issueDownloaderProvider.get()
            ?: return listener.editionDidFailDownload(edition, IllegalStateException("Editions is not initialized"))
        val operation = DownloadOperationListener(listener, edition, this)
        downloadOperations[edition.id] = operation
        issueDownloader.downloadIssue(edition, operation)
    }

    override fun openEdition(edition: Edition, completion: (OpenError?) -> Unit) {
        // openEdition and editionIntent share open; only the listener and the failure answer
        // differ.
        open(edition, OpenEditionListener(completion, this, edition, context)) { completion(OpenError.EDITION_OPENING_ERROR) }
    }

    override fun editionIntent(edition: Edition, completion: (Intent?, OpenError?) -> Unit) {
        open(edition, OpenEditionIntentListener(completion, this, edition)) { completion(null, OpenError.EDITION_OPENING_ERROR) }
    }

    private fun open(edition: Edition, listener: IssueDownloader.DownloadCallbacks, onNotInitialized: () -> Unit) {
        // When not initialized, the caller's completion gets EDITION_OPENING_ERROR, with a null
        // Intent for editionIntent.
        val issueDownloader = issueDownloaderProvider.get() ?: return onNotInitialized()
        issueDownloaderListeners[edition.id] = listener
        issueDownloader.openIssue(edition, listener)
    }
}
