/*
 * Runs an ad selector script in an embedded JavaScript engine and forwards each method to the
 * script's "as" instance, which is created once in init. The script reads and writes global
 * parameters through a Java object exposed as "window". Every call logs exceptions and then does
 * nothing or returns null. The same happens when the engine could not be created or release() has
 * already run, so release() must be the last call.
 */
package fi.selbenix.ads

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.ReadWriteKeyValueStore
import fi.selbenix.common.javascript.JavaScriptEngine
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * @see ISlotAdSelector
 */
internal class SlotAdSelector(
    adSelectorJavascript: String,
    globalParameters: ReadWriteKeyValueStore,
) : ISlotAdSelector {
    /**
     * Catches Error, not Exception, so an engine creation failure leaves jsEngine null instead of
     * failing construction.
     */
    private var jsEngine: JavaScriptEngine? = try {
        JavaScriptEngine()
    } catch (e: Error) {
        Log.error("Could not create JavaScript engine. Slot ads are effectively disabled.")
        Log.error(e)
        null
    }

    interface AdSelectorJavaInterface {
        fun richieGlobalParams(key: String): String
        fun setRichieGlobalParams(key: String, value: String, expired: Int)
    }

    init {
        // Exposed to the ad selector script as "window"
        val adSelectorJavaInterface = object : AdSelectorJavaInterface {
            override fun richieGlobalParams(key: String): String {
                // A missing key reaches the script as an empty string, never null.
                return globalParameters.getString(key) ?: ""
            }

            override fun setRichieGlobalParams(key: String, value: String, expired: Int) {
                globalParameters.putString(key, value)
            }
        }
        // Bound before the script is evaluated, so "window" already exists while the script runs.
        jsEngine?.set("window", AdSelectorJavaInterface::class.java, adSelectorJavaInterface)
        jsEngine?.evaluate(adSelectorJavascript)
        // Creates the "as" global that every later call evaluates against, which requires the
        // script to define adSelector.
        jsEngine?.evaluate("var as = adSelector.getInstance()")
    }

    override fun adDidDisplay(adIdentifier: String, slotName: String) {
        Log.debug { "$adIdentifier, $slotName" }
        try {
            // JSONObject.quote turns each argument into an escaped JavaScript string literal, for
            // example ab"c becomes "ab\"c", so ids cannot break the command.
            jsEngine?.evaluate("as.didShowAdForSlot(${JSONObject.quote(adIdentifier)}, ${JSONObject.quote(slotName)})")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    override fun adDidNotDisplay(adIdentifier: String, slotName: String) {
        Log.debug { "$adIdentifier, $slotName" }
        try {
            jsEngine?.evaluate("as.didNotShowAdForSlot(${JSONObject.quote(adIdentifier)}, ${JSONObject.quote(slotName)})")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    override fun enableAd(identifier: String) {
        Log.debug { "Enabling ad: $identifier" }
        try {
            val command = "as.enableAd(${JSONObject.quote(identifier)})"
            jsEngine?.evaluate(command)
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    override fun getAd(slot: String): String? {
        Log.debug { "slot: $slot" }
        // The slot is passed as an object literal, for example {"slotName":"top"}.
        val parameters = JSONObject().put("slotName", slot).toString()
        return try {
            // Returns the ad as JSON text, or null when the engine is gone.
            jsEngine?.evaluate("JSON.stringify(as.getAd($parameters))") as String?
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

    override fun getAdList(): List<SlotAdInfo>? = try {
        // The cast is to a non-null String, so a missing engine or a non-string result throws, and
        // the catch returns null.
        val adListString = jsEngine?.evaluate("JSON.stringify(as.getAdList())") as String
        val json = JSONArray(adListString)
        val arrayList = ArrayList<SlotAdInfo>()
        for (i in 0 until json.length()) {
            val ad: JSONObject = json.getJSONObject(i)
            val id = ad.getString("id")
            val urlAsString = ad.getString("url")
            // A malformed URL throws here, and then the whole list is null rather than just that
            // entry.
            val url = URL(urlAsString)
            // Yields 0 when byteSize is absent or not numeric.
            val byteSize = ad.optLong("byteSize")
            arrayList += SlotAdInfo(id, url, byteSize)
        }
        arrayList
    } catch (e: Exception) {
        Log.error(e)
        null
    }

    override fun getState(): String? = try {
        // As with getAdList, a null engine makes the cast throw, so the result is null.
        jsEngine?.evaluate("as.getState()") as String
    } catch (e: Exception) {
        Log.error(e)
        null
    }

    override fun release() {
        jsEngine?.close()
        // Clearing the field turns every later call into a no-op.
        jsEngine = null
    }

    override fun setState(state: String) {
        try {
            // Passes the state back as a quoted string literal, matching the string that getState
            // returns.
            jsEngine?.evaluate("as.setState(${JSONObject.quote(state)})")
        } catch (e: Exception) {
            Log.error(e)
        }
    }
}
