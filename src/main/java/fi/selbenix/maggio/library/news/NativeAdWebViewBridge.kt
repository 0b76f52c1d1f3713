/*
 * Adds banner ad views into the article web view for ad slots the page describes in JSON, tells
 * the page each ad's size in dp once it measures, and moves ads to page coordinates on request.
 * insertAds must run before placeAd for the same slot: placeAd finds the view by rebuilding an
 * ArticleBannerAd from the slot JSON, so the lookup relies on that value's equality and on the
 * slot JSON serialising the same way both times. Views stay invisible until placed. removeAds
 * disposes and detaches every stored view.
 */
package fi.selbenix.maggio.library.news

import android.view.View
import android.widget.AbsoluteLayout
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.AdViewProviderOptions
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ads.AdViewProviderRegistry
import fi.selbenix.maggio.library.ads.BannerAdView
import org.json.JSONObject

internal class NativeAdWebViewBridge(private val mraidWebViewWrapper: MraidWebViewWrapper) {

    /**
     * Keyed by the slot's ad, in insertion order; holds the views that placeAd looks up and
     * removeAds tears down.
     */
    private val ads = linkedMapOf<ArticleBannerAd, BannerAdView>()
    /**
     * Passed as contentUrl to each ad view created later, so it must be set before insertAds to
     * have effect.
     */
    var shareLinkUrl: String? = null

    private fun getAdViewProviderRegistry(): AdViewProviderRegistry? {
        // Null when Provider.async is null, in which case insertAds creates no ads.
        return Provider.async?.adViewProviderRegistry
    }

    fun insertAds(json: JSONObject) {
        // JSON without a "slots" array does nothing.
        val adJsons = json.optJSONArray("slots")
        if (adJsons != null) {
            val articleAds = arrayListOf<ArticleBannerAd>()
            val context = mraidWebViewWrapper.webView.context

            // Slots that lack an adData object or a non-blank provider are skipped without
            // logging; adData is kept as serialised JSON text.
            for (i in 0 until adJsons.length()) {
                val adJson = adJsons.optJSONObject(i)
                if (adJson != null) {
                    val adDataJson = adJson.optJSONObject("adData")?.toString()
                    if (adDataJson != null) {
                        val provider = adJson.optString("provider").ifNotNullOrBlank()
                        if (provider != null) {
                            articleAds.add(ArticleBannerAd(provider, adDataJson, adJson.toString()))
                        }
                    }
                }
            }

            for (ad in articleAds) {
                val adViewProviderRegistry = getAdViewProviderRegistry()
                if (adViewProviderRegistry != null) {
                    // Each ad is created at the web view's current width and height in pixels; a
                    // null container skips that slot.
                    val adViewContainer = adViewProviderRegistry.createAdView(ad.provider, ad.adData, mraidWebViewWrapper.webView.width, mraidWebViewWrapper.webView.height, AdViewProviderOptions(contentUrl = shareLinkUrl))
                    if (adViewContainer != null) {
                        val adView = BannerAdView(this.mraidWebViewWrapper.webView.context, adViewContainer)
                        // The first call with a positive height unregisters the listener, so the
                        // page is told once about a real size, while zero-height calls keep the
                        // listener and still report h 0. Sizes are converted from pixels to dp,
                        // and the slot JSON is embedded as a JavaScript object literal.
                        adView.heightChangeListener = { measuredHeight: Int ->
                            if (measuredHeight > 0) {
                                adView.heightChangeListener = null
                            }

                            val adJson = ad.json
                            val width = Helpers.convertPixelsToDp(context, adView.width).toInt()
                            val height = Helpers.convertPixelsToDp(context, measuredHeight).toInt()
                            mraidWebViewWrapper.evaluateJavascript(
                                "richie.sdk.newsArticleAdWasLoaded($adJson, { \"w\": $width, \"h\": $height })",
                            )

                            Log.verbose { "Loaded ad with size ($width, $height): $ad" }
                        }
                        // Stored before it is added and loaded, so a later placeAd for this slot
                        // can find it.
                        ads[ad] = adView

                        mraidWebViewWrapper.webView.addView(adView)
                        adView.load()

                        // Hidden until placeAd gives it a position.
                        adView.visibility = View.INVISIBLE
                    }
                }
            }

        }
    }

    /**
     * Every missing or invalid field logs a warning and returns, leaving the view hidden and where
     * it was.
     */
    fun placeAd(json: JSONObject) {
        val coordinates = json.optJSONObject("coordinates")
        if (coordinates == null) {
            Log.warn { "No coordinates found in json: $json" }
            return
        }

        // getDouble throws on a missing or non-numeric value; runCatching logs that and yields
        // null.
        val xCoordinate = Result.runCatching { coordinates.getDouble("x") }.onFailure { Log.warn(it) }.getOrNull()
        if (xCoordinate == null) {
            Log.warn { "No x coordinate found in json: $coordinates" }
            return
        }

        val yCoordinate = Result.runCatching { coordinates.getDouble("y") }.onFailure { Log.warn(it) }.getOrNull()
        if (yCoordinate == null) {
            Log.warn { "No y coordinate found in json: $coordinates" }
            return
        }

        val adJson = json.optJSONObject("slot")
        if (adJson == null) {
            Log.warn { "No slot found in json: $json" }
            return
        }

        val adDataJson = adJson.optJSONObject("adData")?.toString()
        if (adDataJson == null) {
            Log.warn { "No adData found in json: $adJson" }
            return
        }

        val provider = adJson.optString("provider").ifNotNullOrBlank()
        if (provider == null) {
            Log.warn { "No provider found in json: $adJson" }
            return
        }

        // Rebuilt from the slot exactly as insertAds did, so it must compare equal to the stored
        // key.
        val ad = ArticleBannerAd(provider, adDataJson, adJson.toString())

        val adView = ads[ad]
        if (adView == null) {
            Log.warn { "No adView found for ad: $ad" }
            return
        }

        val context = mraidWebViewWrapper.webView.context
        // The page sends dp; AbsoluteLayout positions take pixels.
        val x = Helpers.convertDpToPixels(context, xCoordinate.toFloat()).toInt()
        val y = Helpers.convertDpToPixels(context, yCoordinate.toFloat()).toInt()

        Log.verbose { "Placing ad at ($x, $y): $ad" }

        Result.runCatching {
            // The cast relies on the web view, an AbsoluteLayout, having given the view
            // AbsoluteLayout params when it was added; any failure is logged and the view stays
            // hidden.
            val lp = adView.layoutParams as AbsoluteLayout.LayoutParams
            lp.x = x
            lp.y = y
            adView.layoutParams = lp
            adView.visibility = View.VISIBLE
        }.onFailure { Log.warn(it) }
    }

    /**
     * Disposes each view before detaching it, then empties the map, so later placeAd calls find
     * nothing.
     */
    fun removeAds() {
        for (adView in ads.values) {
            adView.dispose()
            mraidWebViewWrapper.webView.removeView(adView)
        }
        ads.clear()
    }
}
