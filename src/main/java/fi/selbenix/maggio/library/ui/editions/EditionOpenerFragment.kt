/*
 * Opens an edition from a fragment and shows loading progress through a controller that drives the
 * inflated view binding. When the view is created, a coroutine reads the opening info from the
 * arguments and fetches the editions standalone. It then builds the controller and awaits its
 * openEdition result. If any step fails, an error alert is shown, and dismissing it closes the
 * fragment. Close requests from the controller take effect at once while the fragment is resumed;
 * otherwise a flag defers them to onResume.
 */
package fi.selbenix.maggio.library.ui.editions

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.promise.ProviderSingleOptionalWrapper
import fi.selbenix.common.rx.valueOrNull
import fi.selbenix.common.utils.allLetTuple
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MFragmentEditionOpenerBinding
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * A fragment that opens an edition and shows an edition loading view.
 *
 * An [EditionOpeningInfo] argument is required and can be passed into an instance of this fragment
 * with [create].
 */
class EditionOpenerFragment : Fragment() {
    /**
     * Read through the getter on each access, so the current Provider wrapper is used rather than
     * one captured when the fragment is built.
     */
    private val editionsStandalone: ProviderSingleOptionalWrapper<EditionsStandalone>
        get() = Provider.editionsStandalone
    
    /**
     * Assigned only after openEdition succeeds, so close can cancel a download only through a
     * controller whose opening succeeded. It is cleared by close and when the view is destroyed.
     */
    private var controller: EditionOpenerFragmentController? = null
    
    /**
     * Set when the controller asks to close while the fragment is not resumed; onResume reads it.
     */
    private var viewShouldClose = false
    
    private fun close() {
        // The download is cancelled before the reference is dropped, because the reference is the
        // only handle close has to it.
        controller?.cancelDownload()
        controller = null
        
        parentFragmentManager.popBackStack()
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = MFragmentEditionOpenerBinding.inflate(inflater)
        
        binding.editionOpenerCloseButton.setText(getString(R.string.ui_close_button))
        
        binding.editionOpenerCloseButton.setOnClickListener {
            close()
        }
        
        launchWithOuterScope(viewLifecycleOwner.lifecycleScope) {
            val openingInfo =
                arguments
                    ?.let {
                        // On API 33 and above, the typed getParcelable is used. Older versions use
                        // the untyped call with a safe cast, so a value of another type becomes
                        // null.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            it.getParcelable(
                                ARG_OPENING_INFO,
                                EditionOpeningInfo::class.java
                            )
                        } else {
                            it.getParcelable<Parcelable>(
                                ARG_OPENING_INFO
                            ) as? EditionOpeningInfo
                        }
                    }
            
            val standalone = editionsStandalone.single.valueOrNull()?.value
            
            // A null result leads to the generic error alert. Info is passed as null there, so no
            // title can be named.
            val opening = allLetTuple(openingInfo, standalone)
            
            if (opening == null) {
                showEditionOpenErrorAlert(requireContext(), null, ::close)
                return@launchWithOuterScope
            }
            
            // The destructured name shadows the editionsStandalone property inside this block.
            val (info, editionsStandalone) = opening
            
            val controller = EditionOpenerFragmentController(
                editionsStandalone = editionsStandalone,
                context =            requireContext(),
                binding =            binding,
                coroutineScope =     this
            )
            
            // This flow is collected in the same scope that awaits openEdition below.
            controller.viewShouldClose
                .onEach {
                    // A close requested while not visible is handled in onResume
                    if (isResumed) {
                        close()
                    } else {
                        viewShouldClose = true
                    }
                }
                .launchIn(this)
            
            val success = controller.openEdition(info)
            
            // A failed opening passes info to the alert, so a Title opening gets the message that
            // names it.
            if (!success) {
                showEditionOpenErrorAlert(requireContext(), info, ::close)
                
                return@launchWithOuterScope
            }
            
            // The label is needed because the local controller shadows the property.
            this@EditionOpenerFragment.controller = controller
        }
        
        return binding.root
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        
        // Dropped together with the view because the controller was built with this view's
        // binding.
        controller = null
    }
    
    override fun onResume() {
        super.onResume()
        
        // Handles a close request that arrived while the fragment was paused.
        if (viewShouldClose) {
            // Handle a close event that happened while we weren't visible
            close()
        }
    }
    
    companion object {
        const val ARG_OPENING_INFO = "opening_info"
        
        /**
         * Stores the opening info under ARG_OPENING_INFO, where onCreateView looks for it.
         */
        fun create(openingInfo: EditionOpeningInfo): EditionOpenerFragment {
            return EditionOpenerFragment()
                .apply {
                    arguments = Bundle().apply {
                        putParcelable(ARG_OPENING_INFO, openingInfo)
                    }
                }
        }
    }
}

fun showEditionOpenErrorAlert(
    context: Context,
    info: EditionOpeningInfo? = null,
    onDismiss: (() -> Unit)? = null
) {
    // For example, a Title opening fills its title into ui_error_issue_open_error. A null info or
    // another subtype gets the generic message.
    val title =
        if (info is EditionOpeningInfo.Title) {
            context.getString(
                R.string.ui_error_issue_open_error,
                info.title
            )
        } else {
            context.getString(R.string.ui_error_generic_issue_open_error)
        }
    
    AlertDialog.Builder(context).apply {
        setTitle(title)
        
        setPositiveButton(context.getString(R.string.ui_ok)) { _: DialogInterface, _: Int ->
            onDismiss?.invoke()
        }
        
        // Cancelling the dialog, as well as pressing OK, runs onDismiss. This way close follows
        // whichever way the alert is left.
        setOnCancelListener {
            onDismiss?.invoke()
        }
    }.create().show()
}
