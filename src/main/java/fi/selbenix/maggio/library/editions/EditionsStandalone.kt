/*
 * Wraps an Editions instance with download, tap-handling and deletion helpers built from its
 * presenter and managers, and turns feed updates into two shared flows that callers observe.
 * Instances come from create, which returns null when the SDK call throws. On construction,
 * download errors from the coordinator are collected on the main scope and either handed to the
 * paywall presenter or shown as a long toast. A feed update emits UPDATING first, then a result
 * and FINISHED from the Editions callback; suspendUpdateFeed waits for that callback.
 * cleanupOnLogout cancels active downloads and then deletes every downloaded edition.
 */
package fi.selbenix.maggio.library.editions

import android.content.Context
import fi.selbenix.Richie
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.DownloadInfoException
import fi.selbenix.editions.Editions
import fi.selbenix.editions.EditionsConfiguration
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.EditionsScreenIdUpdatingAnalytics
import fi.selbenix.maggio.library.analytics.LibraryAnalyticsEventLogger
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.StringProvider
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

public class EditionsStandalone(
    public val editions: Editions,
    context: Context,
    downloadFailurePaywallPresenter: EditionsDownloadFailurePaywallPresenter,
    private val toastPoster: ForegroundToastPoster,
    private val stringProvider: StringProvider
) {
    public companion object {
        public suspend fun create(
            sdk: Richie,
            tokenProvider: TokenProvider,
            applicationContext: Context,
            userProfile: UserProfile,
            downloadFailurePaywall: EditionsDownloadFailurePaywallPresenter,
            toastPoster: ForegroundToastPoster,
            stringProvider: StringProvider,
            bookmarksProvider: BookmarksGateway?
        ): EditionsStandalone? {
            // Any exception from sdk.editions is logged as a warning and turned into a null
            // return, so callers must cope with no standalone instance.
            val editions = runCatching {
                sdk.editions(
                    tokenProvider,
                    EditionsScreenIdUpdatingAnalytics(LibraryAnalyticsEventLogger),
                    EditionsConfiguration(userProfile.storageLocation),
                    bookmarksGateway = bookmarksProvider,
                )
            }.onFailure(Log::warn).getOrNull() ?: return null
            return EditionsStandalone(
                editions,
                applicationContext,
                downloadFailurePaywall,
                toastPoster,
                stringProvider
            )
        }
    }

    public enum class UpdateState {
        UPDATE_FAILED, UPDATED,
    }

    public enum class UpdateCycleState {
        UPDATING, FINISHED,
    }

    /**
     * Emitters use tryEmit, which never suspends; with no replay and two extra buffer slots, a
     * slow collector loses the oldest pending states, and late subscribers see only new ones.
     */
    private val updateFeedMutableFlow: MutableSharedFlow<UpdateState> = MutableSharedFlow(extraBufferCapacity = 2, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    public val updateFlow: SharedFlow<UpdateState> = updateFeedMutableFlow.asSharedFlow()

    private val updateCycleMutableFlow: MutableSharedFlow<UpdateCycleState> = MutableSharedFlow(extraBufferCapacity = 2, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    public val updateCycleFlow: SharedFlow<UpdateCycleState> = updateCycleMutableFlow.asSharedFlow()

    /**
     * Properties initialise in declaration order, so downloadCoordinator exists before
     * editionTapHandler receives it.
     */
    public val downloadCoordinator: EditionsDownloadCoordinator = EditionsDownloadCoordinator(editions.editionPresenter, editions.downloadedEditionsManager)
    public val editionTapHandler: EditionTapHandler = EditionTapHandler(context, editions.downloadedEditionsProvider, editions.editionPresenter, downloadCoordinator)
    public val editionsDeleter: EditionsDeleter = EditionsDeleter(editions.downloadedEditionsManager)

    /**
     * The collection is launched in Scopes.main and is not cancelled anywhere in this class, so it
     * runs as long as that scope does.
     */
    init {
        downloadCoordinator
            .errorFlow
            .onEach {
                val error = it.error
                // A null error is also not a DownloadInfoException, so it takes this path and is
                // shown as "Unknown error".
                if (error !is DownloadInfoException) {
                    showError(it.error?.message)
                    return@onEach
                }
                // The paywall presenter gets the first chance; a toast appears only when it
                // returns false, using a localized text for NoEntitlements and the exception
                // message otherwise.
                if (!downloadFailurePaywallPresenter.handleEditionDidFailLoading(it.edition, error)) {
                    showError(if (error == DownloadInfoException.NoEntitlements) {
                        stringProvider.getString(R.string.ui_error_downloading_edition_no_entitlements)
                    } else {
                        error.message
                    })
                }
            }
            .launchIn(Scopes.main)
    }

    public fun updateFeed() {
        updateFeed(completion = {})
    }

    private fun updateFeed(completion: () -> Unit) {
        // The Boolean passed to the callback picks UPDATED or UPDATE_FAILED, and FINISHED is
        // emitted before completion runs.
        updateCycleMutableFlow.tryEmit(UpdateCycleState.UPDATING)
        editions.updateFeed {
            updateFeedMutableFlow.tryEmit(if (it) UpdateState.UPDATED else UpdateState.UPDATE_FAILED)
            updateCycleMutableFlow.tryEmit(UpdateCycleState.FINISHED)
            completion()
        }
    }

    private fun showError(string: String?) {
        // The optional detail is formatted into the localized download-error text, falling back to
        // "Unknown error".
        val message = stringProvider.getString(R.string.ui_error_downloading_edition, string ?: "Unknown error")
        toastPoster.post(message, android.widget.Toast.LENGTH_LONG)
    }

    public fun cleanupOnLogout() {
        launchWithOuterScope(Scopes.main) {
            // Active downloads are cancelled before deletion starts, then each edition reported by
            // the downloaded editions provider is deleted in turn.
            downloadCoordinator.activeDownloads.forEach { (_, download) -> download.cancelCallback() }
            val downloadedEditions = editions.downloadedEditionsProvider.downloadedEditions()
            val editionList = downloadedEditions.map { it.edition }
            editionList.forEach {
                Log.debug("Deleting edition ${it.title}")
                editionsDeleter.deleteEdition(it)
            }
        }
    }

    @Suppress("DEPRECATION")
    public suspend fun suspendUpdateFeed() {
        // Resumes once the feed callback runs, whether the update succeeded or failed; the outcome
        // itself is only published on updateFlow.
        suspendCancellableCoroutine {
            updateFeed {
                it.resume(Unit)
            }
        }
    }
}
