/*
 * Binds one edition to a grid item, showing its cover, title and download progress. Taps on the
 * cover emit the edition into a shared flow from the given scope. bind records the edition and
 * defers the visual setup to the root view's message queue. recycle cancels the cover load and
 * clears the image and progress indicator, so a reused holder shows nothing stale.
 * updateDownloadInformation can also be called on its own to refresh the progress of the bound
 * edition.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionDownloadInformation
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.configureCover
import fi.selbenix.maggio.library.ui.editions.updateDownloadProgressView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

internal class EditionViewHolder(
    private val binding: MRecyclerGridItemIssueBinding,
    private val coverProvider: EditionCoverBitmapProvider,
    private val mutableEditionTappedFlow: MutableSharedFlow<Edition>,
    private val scope: CoroutineScope,
) : RecyclerView.ViewHolder(binding.root) {
    var edition: Edition? = null
    private var loadCoverCancelable: Cancelable? = null

    fun bind(edition: Edition, downloadInformation: EditionDownloadInformation?) {
        this.edition = edition
        // Posted to the view's queue, so the cover load, title and layout request run after bind
        // returns, and loadCoverCancelable is set only at that point.
        binding.root.post {
            loadCoverCancelable = configureCover(edition, binding, coverProvider)
            binding.mName.text = edition.title
            binding.root.requestLayout()

            if (downloadInformation != null) {
                updateDownloadInformation(downloadInformation)
            }
        }

        binding.mImage.setOnClickListener {
            // emit is a suspending call, so it is launched in the scope instead of being called
            // directly in the click listener.
            scope.launch { mutableEditionTappedFlow.emit(edition) }
        }
    }

    fun recycle() {
        edition = null
        loadCoverCancelable?.cancel()
        binding.mImage.setImageBitmap(null)
        binding.mIssueLoadingProgress.visibility = View.GONE
    }

    fun updateDownloadInformation(downloadInformation: EditionDownloadInformation) {
        updateDownloadProgressView(
            binding.mImage,
            binding.mIssueLoadingProgress,
            binding.mPreparingSpinner.root,
            downloadInformation,
        )
    }
}
