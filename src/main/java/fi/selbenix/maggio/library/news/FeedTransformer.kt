/*
 * Lets a configured JavaScript source rewrite feed JSON, through an optional filter function, and
 * single-article JSON, through an optional filterArticle function. Each call creates its own
 * engine and installs the console, sharedState and UUID globals through JavaScriptExtras. It then
 * joins the script source, the input and the analytics context into one script and evaluates it.
 * Callers get back either the script's output or their own input unchanged. The input is returned
 * when the function is not defined, when evaluation throws, or when the output is "undefined",
 * "null" or blank.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.http.AnalyticsJsonWrapper
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.common.sharedstate.SharedStateStorage
import org.json.JSONObject

class FeedTransformer(
    private val feedFilterFunctionJs: String,
    private val analyticsContextProvider: AnalyticsContextProvider,
    private val sharedStateStorage: SharedStateStorage,
) {

    /**
     * The identifier is the first argument to filter, so without one the script is not run at all.
     */
    fun transform(feedJson: String, identifier: String?): String {
        if (identifier == null) {
            Log.debug("transform function can't be used, identifier is null")
            return feedJson
        }

        val analytics: Map<String?, Any?> = analyticsContextProvider.analyticsContext()
        val analyticsJsonWrapper = AnalyticsJsonWrapper(analytics)

        val engine = JavaScriptEngine()
        JavaScriptExtras.installExtras(engine, "FeedTransformer.transform", sharedStateStorage)

        // JSONObject.quote makes each value a JavaScript string literal, so its text cannot break
        // the script. For example, {"a":1} becomes "{\"a\":1}", and the script then calls
        // JSON.parse on it.
        val quotedJson = JSONObject.quote(feedJson)
        val quotedIdentifier = JSONObject.quote(identifier)
        val quotedContext = JSONObject.quote(analyticsJsonWrapper.toString())
        // The value of the last expression is the value of the script. With no filter defined, the
        // script returns the untouched input text.
        val functionScript = """
            $feedFilterFunctionJs
            
            var feedInput = $quotedJson;

            (typeof filter !== 'undefined') ? JSON.stringify(filter($quotedIdentifier, JSON.parse(feedInput), JSON.parse($quotedContext))) : feedInput; 
        """

        var result: String
        try {
            // A result that is not a String fails the cast, which is caught below and handled like
            // any other script error.
            result = engine.evaluate(functionScript) as String
        } catch (e: Exception) {
            Log.debug("error using the transform function")
            Log.error(e)
            // The engine is closed on both the error path and the success path, because every call
            // builds a new engine.
            engine.close()
            return feedJson
        }

        engine.close()

        // If filter returns undefined or null, the engine yields that text instead of JSON, so the
        // output is treated as "no change".
        if (result == "undefined" || result == "null" || result.isBlank()) {
            Log.debug("no results from the transform function")
            return feedJson
        }

        return result
    }

    /**
     * Works like transform, but filterArticle takes no identifier and the script is always run.
     */
    fun transformArticle(json: String): String {
        val analytics: Map<String?, Any?> = analyticsContextProvider.analyticsContext()
        val analyticsJsonWrapper = AnalyticsJsonWrapper(analytics)

        val engine = JavaScriptEngine()
        JavaScriptExtras.installExtras(engine, "FeedTransformer.transformArticle", sharedStateStorage)

        val quotedFeed = JSONObject.quote(json)
        val quotedContext = JSONObject.quote(analyticsJsonWrapper.toString())
        val functionScript = """
            $feedFilterFunctionJs
            
            var feedInput = $quotedFeed;
            var contextJSON = $quotedContext;

            (typeof filterArticle !== 'undefined') ? JSON.stringify(filterArticle(JSON.parse(feedInput), JSON.parse(contextJSON))) : feedInput;            
        """

        var result: String
        try {
            result = engine.evaluate(functionScript) as String
        } catch (e: Exception) {
            Log.debug("error using the transform function")
            Log.error(e)
            engine.close()
            return json
        }

        engine.close()

        if (result == "undefined" || result == "null" || result.isBlank()) {
            Log.debug("no results from the transform function")
            return json
        }

        return result
    }
}
