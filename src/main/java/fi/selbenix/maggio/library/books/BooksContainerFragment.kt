/*
 * Hosts the book library inside a fragment and drives the shared library controller through the
 * fragment's lifecycle. create stores the tab identifiers in the arguments, onCreateView inflates
 * the container binding, and onViewCreated asks the controller to show the library in that
 * binding's root with the first tab selected. Tab bar visibility changes are passed straight to
 * the controller. onDestroyView drops the binding and tells the controller the view is gone, so
 * the binding is non-null only between onCreateView and onDestroyView.
 */
package fi.selbenix.maggio.library.books

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import fi.selbenix.booklibraryui.Tab
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.databinding.MFragmentBooksBinding
import io.reactivex.disposables.CompositeDisposable

class BooksContainerFragment : Fragment(), TabVisibility {
    /**
     * Tabs are read lazily from the arguments set by create. Identifiers that tabFromIdentifier
     * cannot map are dropped, and missing arguments give an empty list, which shows no library.
     */
    private val tabs: List<Tab> by lazy {
        arguments
            ?.getStringArrayList(KEY_TABS)
            ?.mapNotNull { tabFromIdentifier(it) }
            ?: emptyList()
    }

    private val bookLibraryController = Provider.bookLibraryController
    private val disposeBag = CompositeDisposable()
    private var binding: MFragmentBooksBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val currentBinding = MFragmentBooksBinding.inflate(inflater, container, false)
        binding = currentBinding

        return currentBinding.root
    }

    override fun onDestroy() {
        // dispose is final and rejects later additions, so it is kept for onDestroy; onDestroyView
        // only clears, which lets the bag be reused if the view is recreated.
        disposeBag.dispose()
        super.onDestroy()
    }

    override fun onDestroyView() {
        binding = null
        val currentContext = context as? Activity ?: return
        bookLibraryController.get { it?.onDestroyView(currentContext) }
        disposeBag.clear()

        super.onDestroyView()
    }

    override fun onTabVisibilityChanged(visible: Boolean) {
        // A missing controller makes this a no-op because of the safe call.
        bookLibraryController.get { it?.setLibraryVisible(visible) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val context = context as? Activity ?: return
        val binding = binding ?: return

        // Launched in the view lifecycle's scope so the work is cancelled with the view rather
        // than with the fragment.
        viewLifecycleOwner.lifecycleScope.launchWithOuterScope {
            val controller = bookLibraryController.value() ?: return@launchWithOuterScope
            // With no usable tabs the library is never shown; for tabs [a, b], a is selected and
            // both are offered.
            val selectedTab = tabs.firstOrNull() ?: return@launchWithOuterScope
            controller.showLibraryInView(
                context = context,
                libraryContainerView = binding.root,
                fragmentManager = childFragmentManager,
                allTabs = tabs,
                selectedTab = selectedTab,
            )
        }
    }

    companion object {
        private const val KEY_TABS = "tabs"

        fun create(tabs: List<String>): BooksContainerFragment {
            val fragment = BooksContainerFragment()
            val arguments = Bundle().apply {
                // The list is copied into an ArrayList because putStringArrayList accepts only
                // that type.
                putStringArrayList(KEY_TABS, ArrayList<String>().apply { addAll(tabs) })
            }

            fragment.arguments = arguments

            return fragment
        }
    }
}
