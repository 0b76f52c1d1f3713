/*
 * Shows a tab of editions described by a parcelable config by handing the inflated layout to a
 * controller once the editions standalone value is available. newInstance stores the config and
 * position in the arguments, and onCreate reads them back. onCreateView inflates and keeps the
 * binding. onViewCreated then starts a coroutine in the view lifecycle's scope that builds the
 * controller. onDestroyView drops both the binding and the controller, so neither outlives the
 * view.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.rx.valueResult
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.standalone.databinding.FragmentLatestEditionsBinding
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.TabConfigEquality

/**
 * Fragment showing editions from configuration [LatestEditionsFragmentConfig].
 */
class LatestEditionsFragment : Fragment(), ScrollableFragment, TabConfigEquality {
    private val userProfile = Provider.static.userProfile

    /**
     * Set in onCreateView and cleared in onDestroyView, so it is null outside the view's lifetime.
     */
    private var binding: FragmentLatestEditionsBinding? = null
    private var config: LatestEditionsFragmentConfig? = null
    /**
     * Comes from the arguments and is -1 when the argument is absent.
     */
    override var position: Int = 0
        private set

    private var controller: LatestEditionsController? = null

    /**
     * Any tab configuration with non-null mainProductTags matches, whatever those tags contain.
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        return tabConfiguration.mainProductTags != null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireArguments().let {
            position = it.getInt(KEY_POSITION, -1)
            // From API 33 the type-checked getParcelable is used. Older versions use the
            // deprecated form with a safe cast, so a value of the wrong type gives a null config
            // rather than a crash.
            config = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable(KEY_CONFIG, LatestEditionsFragmentConfig::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getParcelable<Parcelable>(KEY_CONFIG) as? LatestEditionsFragmentConfig
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = FragmentLatestEditionsBinding.inflate(inflater, container, false).also {
            this.binding = it
        }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        controller = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If any of these is missing, the method returns early and no controller is ever created
        // for this view.
        val context = context ?: return
        val config = config ?: return
        val binding = binding ?: return

        viewLifecycleOwner.lifecycleScope.launchWithOuterScope {
            // If the lookup fails or gives null, the coroutine ends without creating a controller.
            val editionsStandalone = Provider.editionsStandalone.single.valueResult().getOrNull()?.value
                ?: return@launchWithOuterScope
            val colorConfiguration = userProfile.uiConfiguration.colorsConfiguration
            // The fragment passes itself as the last argument; the controller reference is held
            // only until onDestroyView.
            controller = LatestEditionsController(
                context,
                colorConfiguration,
                binding,
                config,
                editionsStandalone,
                this,
            )
        }
    }

    override fun resetScroll() {
        // Does nothing when no view exists, because the binding is null then.
        binding?.mLatestIssuesScrollView?.let {
            it.smoothScrollTo(0, 0)
        }
    }

    companion object {
        private const val KEY_POSITION = "position"
        private const val KEY_CONFIG = "config"

        @JvmStatic
        fun newInstance(config: LatestEditionsFragmentConfig, position: Int): LatestEditionsFragment {
            return LatestEditionsFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(KEY_CONFIG, config)
                    putInt(KEY_POSITION, position)
                }
            }
        }
    }
}
