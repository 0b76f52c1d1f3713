/*
 * Holds one banner ad's provider name, ad data and raw JSON.
 */
package fi.selbenix.maggio.library.news

internal data class ArticleBannerAd(val provider: String, val adData: String, val json: String)
