/*
 * Fragment hosting the product grid. It inflates the layout, reads the product tags from its
 * arguments, and, once the editions standalone is available, builds an EditionsProductController
 * with the view binding; the controller then runs the grid. Scroll requests go to the controller
 * or straight to the recycler view.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import fi.selbenix.common.rx.valueResult
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.databinding.MFragmentEditionsProductBinding
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.util.scrollRecyclerViewToTopWithCollapsibleSections
import kotlinx.coroutines.launch

/**
 * The grid of the editions of the product tags in its arguments ([newInstance]).
 */
class EditionsProductFragment : Fragment(), ScrollableFragment {
    private var binding: MFragmentEditionsProductBinding? = null
    private var controller: EditionsProductController? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = MFragmentEditionsProductBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = context ?: return
        val binding = binding ?: return
        val productTags = requireArguments().getStringArrayList(KEY_PRODUCT_TAGS).orEmpty()
        // Runs in the view's lifecycle scope, so it ends with the view; if the standalone yields
        // no value, the controller is never built and the grid stays empty.
        viewLifecycleOwner.lifecycleScope.launch {
            val editionsStandalone = Provider.editionsStandalone.single.valueResult().getOrNull()?.value ?: return@launch
            controller = EditionsProductController(
                context = context,
                editionsStandalone = editionsStandalone,
                lifecycleScope = viewLifecycleOwner.lifecycleScope,
                productTags = productTags,
                binding = binding,
                uiConfiguration = Provider.static.userProfile.uiConfiguration,
                libraryEditionsDisplayConfig = null,
            )
        }
    }

    /**
     * Both are dropped with the view, so the destroyed view and its controller are not held on to.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        controller = null
    }

    override fun resetScroll() {
        scrollRecyclerViewToTopWithCollapsibleSections(binding?.mRecyclerView)
    }

    /**
     * Scrolls to the section named uuid once the grid has it.
     */
    fun scrollToId(uuid: String, completion: (Throwable?) -> Unit) {
        // Before the controller is built, this call does nothing.
        controller?.scrollToId(uuid, completion)
    }

    companion object {
        private const val KEY_PRODUCT_TAGS = "product_tags"

        @JvmStatic
        fun newInstance(productTags: List<String>): EditionsProductFragment =
            EditionsProductFragment().apply {
                // A Bundle stores string lists as ArrayList, hence the copy.
                arguments = Bundle().apply { putStringArrayList(KEY_PRODUCT_TAGS, ArrayList(productTags)) }
            }
    }
}
