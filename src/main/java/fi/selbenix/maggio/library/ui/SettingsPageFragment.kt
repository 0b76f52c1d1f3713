/*
 * Shows a settings screen whose list is filled only after several asynchronous dependencies
 * resolve. onCreateView inflates the view, styles the close button and optional toolbar from the
 * argument bundle built by newInstance, then zips five singles and, on success, builds a
 * SettingsViewController that becomes the RecyclerView adapter. onViewCreated applies window
 * insets from an activity-scoped view model as padding. onDestroyView tears down the controller,
 * drops the binding and disposes pending subscriptions, so binding and controller exist only
 * between view creation and destruction.
 */
package fi.selbenix.maggio.library.ui

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.StandaloneViewModel
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MFragmentSettingsPageBinding
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class SettingsPageFragment : Fragment(), ScrollableFragment {
    private var binding: MFragmentSettingsPageBinding? = null
    private var controller: SettingsViewController? = null
    /**
     * Holds the zip subscription from onCreateView; clear rather than dispose is used on teardown
     * so the same container can accept the subscription of the next view.
     */
    private val disposeBag = CompositeDisposable()
    private val userProfile: UserProfile = Provider.static.userProfile

    private val insetsViewModel by activityViewModels<StandaloneViewModel>()

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            SettingsPageAnalyticsHelper.onUserOpenedSettings()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = MFragmentSettingsPageBinding.inflate(inflater, container, false)

        val context = requireContext()

        with(binding) {
            val closeButton = settingsCloseButton
            val toolbar = settingsToolbar

            root.setBackgroundColor(ContextCompat.getColor(context, R.color.m_library_background))

            closeButton.text = getString(R.string.ui_close_button)
            closeButton.setOnClickListener {
                Provider.fragmentPresenter.last { presenter ->
                    presenter?.popFragment()
                }
            }

            // Arguments are null when the fragment is created without newInstance; the toolbar
            // then keeps the visibility and colors from the layout.
            val arguments = this@SettingsPageFragment.arguments
            if (arguments != null) {
                // The toolbar is only ever shown here, never hidden, so a false or missing flag
                // leaves whatever the layout declares.
                if (arguments.getBoolean(SHOW_TOOLBAR_KEY, false)) {
                    toolbar.visibility = View.VISIBLE
                }

                val backgroundColor: ColorGroup?
                val foregroundColor: ColorGroup?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    backgroundColor = arguments.getParcelable(TOOLBAR_COLOR_KEY, ColorGroup::class.java)
                    foregroundColor = arguments.getParcelable(TOOLBAR_TINT_COLOR_KEY, ColorGroup::class.java)
                } else {
                    backgroundColor = arguments.getParcelable(TOOLBAR_COLOR_KEY) as? ColorGroup
                    foregroundColor = arguments.getParcelable(TOOLBAR_TINT_COLOR_KEY) as? ColorGroup
                }

                // Both colors must be present; if only one was stored, neither is applied.
                if (backgroundColor != null && foregroundColor != null) {
                    toolbar.setBackgroundColor(backgroundColor.colorForCurrentTheme(context))
                    closeButton.setTextColor(foregroundColor.colorForCurrentTheme(context))
                }
            }

            // Waits for all five values before building the controller. The interactor and the
            // controller get the same news cache value. Item animations are turned off before the
            // controller is attached as the list adapter.
            Singles.zipToTuple(
                Provider.asyncOptionalSingle { settingsNewsCache },
                Provider.asyncSingle { loginStateProvider },
                Provider.navigationCoordinator.single,
                Provider.universalLinkOpener.single,
                Provider.iapRestorer.single,
            ).subscribeBy(onSuccess = { (newsCache, loginStateProvider, navigationCoordinator, universalLinkOpener, iapRestorer) ->
                controller = SettingsViewController(
                    binding,
                    requireActivity(),
                    userProfile,
                    inflater,
                    viewLifecycleOwner.lifecycleScope,
                    newsCache.value,
                    loginStateProvider,
                    SettingsPageInteractor(
                        requireActivity(),
                        newsCache.value,
                        navigationCoordinator,
                        universalLinkOpener,
                        iapRestorer,
                        userProfile,
                    ),
                )
                settingsRecyclerView.itemAnimator = null
                settingsRecyclerView.layoutManager = LinearLayoutManager(this@SettingsPageFragment.context)
                settingsRecyclerView.adapter = controller
            }).disposeIn(disposeBag)
        }

        // Stored only after setup so onViewCreated, resetScroll and onDestroyView can reach it,
        // while the zip callback uses the local reference.
        this.binding = binding
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Collection runs in the view lifecycle scope, so it stops when the view is destroyed; the
        // top inset pads the toolbar and the bottom inset pads the list.
        insetsViewModel.insets.onEach { insets ->
            binding?.settingsToolbar?.updatePadding(top = insets.top)
            binding?.settingsRecyclerView?.updatePadding(bottom = insets.bottom)
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    override fun onDestroyView() {
        // The controller is destroyed before the binding is released, and clearing the bag
        // disposes a zip still in flight so its callback cannot build a controller for a view that
        // is gone.
        controller?.onDestroy()
        controller = null
        binding = null
        disposeBag.clear()
        super.onDestroyView()
    }

    override fun resetScroll() {
        // Does nothing before the view exists or after it is destroyed, because the binding is
        // null then.
        binding?.settingsRecyclerView?.scrollToPosition(0)
    }

    companion object {
        const val SHOW_TOOLBAR_KEY = "SHOW_TOOLBAR_KEY"
        const val TOOLBAR_COLOR_KEY = "TOOLBAR_COLOR_KEY"
        const val TOOLBAR_TINT_COLOR_KEY = "TOOLBAR_TINT_COLOR_KEY"

        /**
         * Even with the toolbar hidden, both default colors are stored and therefore still applied
         * to the toolbar background and the close button text.
         */
        fun newInstance(): SettingsPageFragment {
            return newInstance(
                showToolbar = false,
                toolBarColor = ColorGroup.defaultBackground,
                toolBarTintColor = ColorGroup.defaultForeground
            )
        }

        fun newInstance(showToolbar: Boolean, toolBarColor: ColorGroup, toolBarTintColor: ColorGroup): SettingsPageFragment {
            val fragment = SettingsPageFragment()
            val arguments = Bundle()
            arguments.putBoolean(SHOW_TOOLBAR_KEY, showToolbar)
            arguments.putParcelable(TOOLBAR_COLOR_KEY, toolBarColor)
            arguments.putParcelable(TOOLBAR_TINT_COLOR_KEY, toolBarTintColor)
            fragment.arguments = arguments
            return fragment
        }
    }
}
