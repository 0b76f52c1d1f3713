/*
 * Shows the downloaded-editions screen. The view is inflated through a binding. A coroutine tied
 * to the view's lifecycle then fetches the EditionsStandalone, and only after that builds the
 * DownloadedEditionsController that drives the binding. Both binding and controller are cleared
 * when the view is destroyed, so neither outlives it.
 */
package fi.selbenix.maggio.library.ui.editions.downloads

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import fi.selbenix.common.rx.valueResult
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.databinding.FragmentDownloadedEditionsBinding
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.util.scrollRecyclerViewToTop
import kotlinx.coroutines.launch

class DownloadedEditionsFragment : Fragment(), ScrollableFragment {
    private var binding: FragmentDownloadedEditionsBinding? = null
    private var controller: DownloadedEditionsController? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = FragmentDownloadedEditionsBinding.inflate(inflater, container, false)
        // The non-null assertion holds because binding was assigned on the line above.
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        controller = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = context ?: return
        val binding = binding ?: return
        // Launched in the view lifecycle scope, so the wait is cancelled if the view is destroyed
        // first.
        viewLifecycleOwner.lifecycleScope.launch {
            val editionsStandaloneOptional = Provider.editionsStandalone.single.valueResult()
            val editionsStandalone =
                editionsStandaloneOptional.getOrNull()?.value ?: return@launch
            controller = DownloadedEditionsController(
                context,
                binding,
                editionsStandalone,
                this
            )
        }
    }

    override fun resetScroll() {
        scrollRecyclerViewToTop(binding?.recyclerView)
    }
}
