/*
 * Supplies banner ads from the Smart AdServer display SDK through the app's generic ad-view
 * provider interface. When it is built, the provider reads a site id and base URL from JSON. It
 * configures the SDK's shared configuration the first time a context is assigned, and it passes
 * consent strings to analytics. createAdView parses per-slot JSON, picks the first size
 * alternative whose width bounds admit the requested width, and returns a container. The container
 * takes a banner view from a shared pool, loads an ad with the provider's current keyword
 * targeting, resizes to the creative on the UI executor, and hands the view back to the pool on
 * dispose.
 */
package fi.selbenix.smartads

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.FrameLayout
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.smartadserver.android.library.coresdkdisplay.components.openmeasurement.SCSOpenMeasurementManager
import com.smartadserver.android.library.coresdkdisplay.components.remoteconfig.SCSRemoteConfigManager
import com.smartadserver.android.library.coresdkdisplay.util.SCSConfiguration
import com.smartadserver.android.library.coresdkdisplay.util.SCSUtil
import com.smartadserver.android.library.model.SASAdElement
import com.smartadserver.android.library.model.SASAdPlacement
import com.smartadserver.android.library.ui.SASBannerView
import com.smartadserver.android.library.util.SASConfiguration
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.AdViewProviderOptions
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.AnalyticsUtils
import java.util.concurrent.Executor
import kotlin.properties.Delegates

class SmartadsAdViewProvider(adViewProviderConfigJson: String) : AdViewProvider {
    override val id: String = AD_PROVIDER_ID

    /**
     * Configuration runs only when the context goes from null to non-null, so replacing one
     * context with another does not configure again. A consent string set earlier is applied here,
     * because updateGdprSettings does nothing without a context.
     */
    override var context: Context? by Delegates.observable<Context?>(null) { _, old, new ->
        if (new != null && old == null) {
            configure()

            iabConsentString?.let { updateGdprSettings(it) }
        }
    }

    /**
     * Every assignment is forwarded, null included. Before a context exists the call returns
     * early, and the context observer replays the value later.
     */
    override var iabConsentString: String? by Delegates.observable<String?>(null) { _, _, new ->
        updateGdprSettings(new)
    }

    override var usPrivacyConsentString: String? = null

    private val siteId: Long

    private val baseUrl: String

    private val viewPool = ViewPool()

    /**
     * One keeper is shared by every container this provider creates, so a setAdData call changes
     * targeting for all later loads.
     */
    private val keywordTargetingKeeper = SmartadsKeywordTargetingKeeper(null)

    init {
        // Malformed JSON makes construction throw. The require checks below throw
        // IllegalArgumentException when siteId is not positive or baseUrl is empty.
        val adViewProviderConfig = Gson().fromJson(
            adViewProviderConfigJson,
            AdViewProviderConfig::class.java
        )
        siteId = adViewProviderConfig.smart.siteId
        baseUrl = adViewProviderConfig.smart.baseUrl

        require(siteId > 0)
        require(baseUrl.isNotEmpty())
    }

    private fun configure() {
        val context = context ?: return

        val sharedInstance = SASConfiguration.getSharedInstance()
        // The SDK takes an Int site id; the check below rejects any value that is not positive
        // after conversion.
        val intSiteId = siteId.toInt()
        synchronized(sharedInstance) {
            // If a remote config manager is already installed, only a fetch for this site is made.
            // Otherwise the SDK is initialised, then the site id and manager are set, and Open
            // Measurement is started.
            if (sharedInstance.remoteConfigManager != null) {
                sharedInstance.fetchRemoteConfiguration(intSiteId)
            } else {
                val remoteConfigManager = SCSRemoteConfigManager(context, sharedInstance)
                // Locking the same monitor again is reentrant, so this nested block cannot
                // deadlock against the outer one.
                synchronized(sharedInstance) {
                    if (intSiteId <= 0) {
                        throw SCSConfiguration.ConfigurationException("Invalid siteID: must be > 0.")
                    }
                    SCSUtil.initSDK(context)
                    sharedInstance.siteId = intSiteId
                    sharedInstance.remoteConfigManager = remoteConfigManager
                    sharedInstance.fetchRemoteConfiguration(intSiteId)
                }
                val openMeasurementManager = SCSOpenMeasurementManager.getInstance()
                openMeasurementManager.initialize(context)
            }
        }
        // An invalid URL leaves manualBaseUrl untouched, so the SDK keeps whatever base URL it
        // already had.
        if (URLUtil.isValidUrl(baseUrl)) {
            sharedInstance.manualBaseUrl = baseUrl
        }
    }

    private fun updateGdprSettings(iabConsentString: String?) {
        val context = context ?: return
        AnalyticsUtils.setIabConsentString(context, iabConsentString)
    }

    override fun createAdView(adData: String, adWidth: Int, adHeight: Int, options: AdViewProviderOptions?): AdViewContainer? {
        val context = context ?: return null

        return try {
            val adViewSettings = Gson().fromJson(adData, SmartadsAdViewSettings::class.java)
            // The first match in list order wins, and a null bound is open. Example: alternatives
            // [{max 599}, {min 600}] with adWidth 700 skip the first because 599 < 700 and pick
            // the second because 600 ≤ 700. With no match the method returns null without logging.
            val bestMatchAlternative = adViewSettings.alternatives
                .filter { (it.maxWidth ?: Int.MAX_VALUE) >= adWidth }
                .filter { (it.minWidth ?: Int.MIN_VALUE) <= adWidth }
                .firstOrNull()
                ?: return null
            // Containers get the application context, so pooled views are not bound to the
            // caller's context.
            SmartadsAdViewContainer(
                context = context.applicationContext,
                siteId = siteId,
                pageId = bestMatchAlternative.pageId,
                formatId = bestMatchAlternative.formatId,
                availableWidth = adWidth,
                keywordTargetingKeeper = keywordTargetingKeeper,
                viewPool = viewPool
            )
        } catch (e: Exception) {
            Log.error("Error parsing ad settings: $e")
            null
        }
    }

    override fun setAdData(adData: Map<*, *>?) {
        println("SmartadsAdViewProvider.setAdData: this: ${this}, adData: ${adData}")
        // If the key is missing or its value is not a String, the result is null and existing
        // targeting is cleared.
        keywordTargetingKeeper.keywordTargeting =
            (adData as? Map<String, Any?>)?.get("keywordTargeting") as? String
        println("SmartadsAdViewProvider.setAdData: this: ${this}, keywordTargetingKeeper: ${keywordTargetingKeeper}")
    }

    class SmartadsAdViewContainer(
        private val context: Context,
        private val siteId: Long,
        private val pageId: Long,
        private val formatId: Long,
        private val availableWidth: Int,
        private val keywordTargetingKeeper: SmartadsKeywordTargetingKeeper,
        private val viewPool: ViewPool
    ) : AdViewContainer, SASBannerView.BannerListener {
        private var nativeAdView: SASBannerView? = null
        private var callback: (() -> Unit)? = null
        private var isAdLoaded = false
        /**
         * Banner listener callbacks are moved onto this executor before any state or layout
         * changes.
         */
        private var mainThreadExecutor: Executor = ExecutorPool.uiExecutor

        /**
         * Stays null until an ad has loaded, so callers never receive an empty banner.
         */
        override val view: View?
            get() = if (isAdLoaded) nativeAdView else null

        private fun createSmartadsBannerAdView() {
            // Idempotent, because both preload and load call it.
            if (nativeAdView != null) return

            val bannerAdView = viewPool.dequeueView(context)
            // The width is converted from dp. Height stays 0 until onAdLoaded sets the creative's
            // size.
            bannerAdView.layoutParams = FrameLayout.LayoutParams(
                Helpers.convertDpToPixels(context, availableWidth).toInt(),
                0
            ).apply {
                gravity = Gravity.CENTER
            }
            bannerAdView.setBannerListener(this)
            bannerAdView.setRefreshInterval(0)
            nativeAdView = bannerAdView
        }

        /**
         * Example: portrait 320x50 yields 320x50. With portrait height 0, the landscape dimensions
         * are used, even if they are zero.
         */
        private fun creativeSizeFromAd(ad: SASAdElement): IntSize {
            // Prefer the portrait size when both of its dimensions are set
            return if (ad.mPortraitWidth > 0 && ad.mPortraitHeight > 0) {
                IntSize(ad.mPortraitWidth, ad.mPortraitHeight)
            } else {
                IntSize(ad.mLandscapeWidth, ad.mLandscapeHeight)
            }
        }

        private fun onAdLoaded(ad: SASAdElement?) {
            // A null ad leaves isAdLoaded false and the callback pending.
            if (ad == null) return
            isAdLoaded = true

            nativeAdView?.let { adView ->
                val layoutSize = scaledDownAdSize(creativeSizeFromAd(ad))
                adView.layoutParams = FrameLayout.LayoutParams(
                    Helpers.convertDpToPixels(context, layoutSize.width).toInt(),
                    Helpers.convertDpToPixels(context, layoutSize.height).toInt()
                ).apply {
                    gravity = Gravity.CENTER
                }
            }

            // Cleared after it runs, so each stored callback fires at most once.
            callback?.invoke()
            callback = null
        }

        /**
         * Only prepares the view; the callback is never invoked.
         */
        override fun preload(callback: () -> Unit) {
            createSmartadsBannerAdView()
        }

        override fun load(callback: () -> Unit) {
            createSmartadsBannerAdView()

            // An already loaded ad answers at once. Otherwise the callback is stored and replaces
            // any earlier pending one.
            if (!isAdLoaded) {
                this.callback = callback
                nativeAdView?.let {
                    it.loadAd(
                        SASAdPlacement(
                            siteId,
                            pageId.toString(),
                            keywordTargetingKeeper.keywordTargeting,
                            formatId
                        ),
                        it.proxyAdResponseHandler,
                        false
                    )
                }
            } else {
                callback()
            }
        }

        /**
         * The view is detached from its parent before pooling, since Android refuses to add a view
         * that still has a parent. Its listener remains this container until the next dequeue sets
         * a new one.
         */
        override fun dispose() {
            isAdLoaded = false
            nativeAdView?.let {
                (it.parent as? ViewGroup)?.removeView(it)
                viewPool.returnView(it)
            }
            nativeAdView = null
        }

        override fun didAppear() {
        }

        override fun didDisappear() {
        }

        override fun onBannerAdLoaded(banner: SASBannerView, ad: SASAdElement) {
            mainThreadExecutor.execute {
                onAdLoaded(ad)
            }
        }

        /**
         * Failures are ignored: the pending callback is never called and view stays null.
         */
        override fun onBannerAdFailedToLoad(banner: SASBannerView, e: Exception) {
        }

        override fun onBannerAdCollapsed(banner: SASBannerView) {
        }

        override fun onBannerAdExpanded(banner: SASBannerView) {
        }

        override fun onBannerAdResized(banner: SASBannerView) {
        }

        override fun onBannerAdClicked(banner: SASBannerView) {
        }

        override fun onBannerAdClosed(banner: SASBannerView) {
        }

        override fun onBannerAdVideoEvent(banner: SASBannerView, event: Int) {
        }

        /**
         * Only shrinks, keeping the aspect ratio. Example: a 640x100 creative with availableWidth
         * 320 gives 320 / (640 / 100) = 50, so 320x50. A zero height returns the size unchanged
         * instead of dividing by it.
         */
        private fun scaledDownAdSize(preferredSize: IntSize): IntSize {
            return if (preferredSize.width > availableWidth && preferredSize.height != 0) {
                IntSize(
                    width = availableWidth,
                    height = (availableWidth / (preferredSize.width.toFloat() / preferredSize.height)).toInt()
                )
            } else {
                preferredSize
            }
        }
    }

    /**
     * JSON shape for the constructor argument: {"smart": {"site_id": ..., "base_url": ...}}.
     */
    data class AdViewProviderConfig(
        @SerializedName("smart")
        val smart: SmartadsAdViewProviderConfig
    )

    data class SmartadsAdViewProviderConfig(
        @SerializedName("site_id")
        val siteId: Long,
        @SerializedName("base_url")
        val baseUrl: String
    )

    /**
     * Per-slot JSON parsed by createAdView; list order sets match priority.
     */
    data class SmartadsAdViewSettings(
        @SerializedName("alternatives")
        val alternatives: List<SmartadsAdViewSizeAlternative>
    )

    /**
     * A null min_width or max_width leaves that side of the width range unbounded.
     */
    data class SmartadsAdViewSizeAlternative(
        @SerializedName("page_id")
        val pageId: Long,
        @SerializedName("format_id")
        val formatId: Long,
        @SerializedName("min_width")
        val minWidth: Int?,
        @SerializedName("max_width")
        val maxWidth: Int?
    )

    /**
     * A last-in, first-out cache of banner views, shared by all containers of one provider.
     */
    class ViewPool {
        private val views = ArrayList<SASBannerView>()
        /**
         * At most 20 views are kept; returnView drops any beyond that.
         */
        private val limit = 20

        fun dequeueView(context: Context): SASBannerView {
            return if (views.isEmpty()) {
                SASBannerView(context)
            } else {
                // Reuses the most recently returned view.
                views.removeAt(views.lastIndex)
            }
        }

        fun returnView(view: SASBannerView) {
            if (views.size >= limit) {
                return
            }
            views.add(view)
        }
    }

    companion object {
        /**
         * Exposed as the provider's id.
         */
        const val AD_PROVIDER_ID = "smart"
    }
}
