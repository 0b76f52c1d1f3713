package fi.selbenix.maggio.library.news.paywall

import android.net.Uri

/**
 * Reads the links that paywall pages use to start the purchase flow, sign-in or registration, or
 * to reset the meter: `richie-purchase-flow://subscribe`, `…://sign-in`, `…://register` and
 * `…://reset-meter`, with the query parameters handed on as params.
 */
object PurchaseFlowWebViewCallbacks {
    private const val SCHEME = "richie-purchase-flow"

    sealed class Callback {
        abstract val params: Map<String, String?>

        data class Subscribe(override val params: Map<String, String?>) : Callback()
        data class SignIn(override val params: Map<String, String?>) : Callback()
        data class Register(override val params: Map<String, String?>) : Callback()
        data class ResetMeter(override val params: Map<String, String?>) : Callback()
    }

    /** Null when [url] is no purchase flow link. */
    fun onCallback(url: String): Callback? {
        val uri = Uri.parse(url)
        if (uri.scheme != SCHEME) return null
        val params = uri.queryParameterNames.associateWith { uri.getQueryParameter(it) }
        return when (uri.host) {
            "subscribe" -> Callback.Subscribe(params)
            "sign-in" -> Callback.SignIn(params)
            "register" -> Callback.Register(params)
            "reset-meter" -> Callback.ResetMeter(params)
            else -> null
        }
    }
}
