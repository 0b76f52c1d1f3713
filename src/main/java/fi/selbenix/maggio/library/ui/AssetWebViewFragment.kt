/*
 * Hosts a purchase-flow presenter, built from an asset name, below a top bar with a back button
 * and a hidden title. `create` stores the asset name in the arguments, and `onCreateView` inflates
 * the layout and sets up the top bar. `onViewCreated` then builds the presenter in the content
 * container and presents it. `onDestroyView` disposes the presenter and drops the binding, so each
 * new view gets a fresh presenter.
 */
package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.standalone.databinding.MTopBarViewBinding

public class AssetWebViewFragment : Fragment() {
	private val userProfile = Provider.static.userProfile
	private var webPresenter: PurchaseFlowViewPresenter? = null
	/**
	 * Made once per fragment instance, so every presenter built in `onViewCreated` gets the same
	 * helper.
	 */
	private val mediaUploadHelperDelegate = WebViewMediaUploadHelper(this)

	/**
	 * Non-null only between `onCreateView` and `onDestroyView`.
	 */
	private var binding: MTopBarViewBinding? = null

	/**
	 * Read from the arguments on each access; null when the fragment was not built through
	 * `create`.
	 */
	private val assetName: String?
		get() = arguments?.getString(KEY_ASSET_NAME)

	private val presenterFactory: PurchaseFlowViewPresenterFactory?
		get() = Provider.purchaseFlowViewPresenterFactory.value

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		this.binding = MTopBarViewBinding.inflate(inflater, container, false)
		val root = this.binding!!.root

		// The back action pops the back stack through `popFragment`, the same way a completed
		// purchase does.
		setupTopBarInView(
			root,
			topBarConfig = userProfile.appConfig?.topBarConfig,
			tabBarIdentifiers = emptyList(),
			titleMode = TopBarTitleMode.Hidden,
		) { Provider.fragmentPresenter.last { it?.popFragment() } }
		return root
	}


	override fun onDestroyView() {
		super.onDestroyView()
		// Disposed before the binding is cleared, so the presenter is released while its container
		// still exists.
		this.webPresenter?.dispose(smoothly = true)
		this.webPresenter = null
		this.binding = null
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// If there is no asset name, no binding or no content container, the content area stays
		// empty and `webPresenter` stays null.
		val assetName = this.assetName ?: return
		val binding = this.binding ?: return
		val sectionFrameLayout = binding.mContentContainer ?: return

		// The scope belongs to the view lifecycle, so its coroutines are cancelled when the view
		// is destroyed, not the fragment. A null factory leaves `webPresenter` null, and
		// `presentView` is then skipped.
		this.webPresenter = this.presenterFactory?.presenterFromAsset(
			assetName = assetName,
			coroutineScope = viewLifecycleOwner.lifecycleScope,
			containerView = sectionFrameLayout,
			visibilityConfiguration = PurchaseFlowViewPresenter.Configuration(true, false),
			mediaUploadHelper = mediaUploadHelperDelegate,
			onPurchaseComplete = { Provider.fragmentPresenter.last { it?.popFragment() } }
		)
		this.webPresenter?.presentView()
	}

	companion object {
		fun create(assetName: String): AssetWebViewFragment {
			val fragment = AssetWebViewFragment()
			val args = Bundle()
			args.putString(KEY_ASSET_NAME, assetName)
			fragment.arguments = args
			return fragment
		}

		private const val KEY_ASSET_NAME = "asset_name"
	}
}
