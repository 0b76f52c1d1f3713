package fi.selbenix.maggio.library.ads

import android.content.Context
import android.view.View
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.AdView
import fi.selbenix.ads.SlotAdFlight
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.AdViewProviderOptions
import org.json.JSONObject

/**
 * Banner ads from the app's own ads library: the ad data, a JSON object, names a slot
 * (`{"slotName": ...}`), and the slot ad selector picks the ad shown in it. Ad data maps and
 * consent strings don't change what it shows.
 */
internal class RichieAdViewProvider(private val adManager: AdManager) : AdViewProvider {
    override val id: String = "richie"

    override var context: Context? = null

    override var iabConsentString: String? = null

    override var usPrivacyConsentString: String? = null

    override fun createAdView(adData: String, width: Int, height: Int, options: AdViewProviderOptions?): AdViewContainer? {
        val context = context ?: return null
        val slotName = runCatching { JSONObject(adData).getString("slotName") }.getOrNull() ?: return null
        val flight = adManager.nextFlightForSlot(slotName) ?: return null
        return SlotAdViewContainer(AdView(context), flight)
    }

    override fun setAdData(adData: Map<*, *>?) {}

    private class SlotAdViewContainer(
        private val adView: AdView,
        private val flight: SlotAdFlight,
    ) : AdViewContainer {
        private var configured = false
        private var loaded = false
        private val callbacks = mutableListOf<() -> Unit>()

        override val view: View
            get() = adView

        override fun preload(callback: () -> Unit) = load(callback)

        /**
         * The view is configured with the slot's ad on the first call; each callback runs once
         * the ad has loaded.
         */
        override fun load(callback: () -> Unit) {
            if (loaded) {
                callback()
                return
            }
            callbacks.add(callback)
            if (!configured) {
                configured = true
                adView.configure(flight) {
                    loaded = true
                    callbacks.toList().forEach { it() }
                    callbacks.clear()
                }
            }
        }

        override fun didAppear() = adView.didAppear()

        override fun didDisappear() = adView.didDisappear()

        override fun dispose() {
            callbacks.clear()
            adView.dispose()
        }
    }
}
