/*
 * Turns JSON messages sent by the web page's JavaScript into typed events for a listener.
 * postMessage reads the "name" field and maps each known name to an Event. It reads any payload
 * before handing the event on. Each event is posted to the main looper's Handler, so
 * Listener.onEvent always runs on the main thread, not on the WebView thread that calls
 * postMessage. Unknown names and malformed JSON are logged and dropped.
 */
package fi.selbenix.maggio.library.paywall

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import fi.selbenix.common.Log
import org.json.JSONException
import org.json.JSONObject

class PaywallJavascriptInterface(private val listener: Listener) {

    private val handler: Handler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun postMessage(json: String) {
        try {
            val obj = JSONObject(json)
            // Indexing throws JSONException when "name" is missing, so such messages end in the
            // catch. A non-string name falls through to the warning.
            when (obj["name"]) {
                "did_sign_in" -> {
                    // The payload must be an object holding both "email" and "userToken", e.g.
                    // {"name":"did_sign_in","payload":{"email":"a","userToken":"b"}}. If either is
                    // missing, the catch ends the call before anything is posted.
                    val payload = obj.getJSONObject("payload")
                    val email = payload.getString("email")
                    val userToken = payload.getString("userToken")
                    handler.post { listener.onEvent(Event.SignIn(email, userToken)) }
                }
                "purchase_iap" -> {
                    // Unlike did_sign_in, the payload here is the product identifier itself, not
                    // an object.
                    val productIdentifier = obj.getString("payload")
                    handler.post { listener.onEvent(Event.StartPurchase(productIdentifier)) }
                }
                "restore_purchases" -> {
                    handler.post { listener.onEvent(Event.RestorePurchases) }
                }
                "request_prominent_push" -> {
                    handler.post { listener.onEvent(Event.RequestPushNotificationPermission) }
                }
                "open_system_settings" -> {
                    handler.post { listener.onEvent(Event.OpenSystemAppSettings) }
                }
                "open_push_settings" -> {
                    handler.post { listener.onEvent(Event.OpenSystemPushSettings) }
                }
                else -> {
                    Log.warn("Cannot handle JSON: $json")
                }
            }
        } catch (e: JSONException) {
            Log.error(e)
        }
    }

    interface Listener {
        fun onEvent(event: Event)
    }

    sealed interface Event {
        data class SignIn(val email: String, val userToken: String) : Event
        data class StartPurchase(val productIdentifier: String) : Event
        data object RestorePurchases : Event
        data object OpenSystemAppSettings : Event
        data object OpenSystemPushSettings : Event
        data object RequestPushNotificationPermission : Event
    }
}
