/*
 * Turns a URL into a typed UniversalLinkParserResult by running a supplied JavaScript source that
 * defines a parse function, then reading the JSON that function returns. The script text is put in
 * front of every evaluation on the one JavaScriptEngine each instance keeps, and invalidate closes
 * that engine. parse wraps the work so that any failure, whether from the script or from malformed
 * JSON, ends as None.
 */
package fi.selbenix.maggio.library.util

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.javascript.JavaScriptEngine
import org.json.JSONObject

class UniversalLinkParser(
    val universalLinkParserJs: String,
) {
    private val jsEngine = JavaScriptEngine()

    private fun tryParse(link: String): UniversalLinkParserResult {
        // The link is passed as an escaped string literal so it cannot alter the script
        val result = jsEngine.evaluate("$universalLinkParserJs \n JSON.stringify(parse(${JSONObject.quote(link)}));")
        val json = result as? String ?: return UniversalLinkParserResult.None

        // The "null" and "undefined" checks cover a parse function that returned null or
        // undefined.
        if (json.isBlank() || json == "null" || json == "undefined") {
            return UniversalLinkParserResult.None
        }

        val jsoned = JSONObject(json)
        // Each result type needs its key. A type whose key is absent, or an unknown type, falls
        // out of the when and yields None.
        when (jsoned.optString("result_type")) {
            "article" -> {
                if (jsoned.has("id")) {
                    val id = jsoned.getString("id")
                    return UniversalLinkParserResult.Article(id)
                }
            }
            "podcast_episode_guid" -> {
                if (jsoned.has("id")) {
                    val id = jsoned.getString("id")
                    return UniversalLinkParserResult.PodcastEpisode(id)
                }
            }
            "edition" -> {
                // An id wins over a title, and page_number defaults to 1, e.g.
                // {"result_type":"edition","id":"42"} gives Edition.Id("42", 1).
                if (jsoned.has("id")) {
                    val id = jsoned.optString("id")
                    val pageNumber = jsoned.optInt("page_number", 1)
                    return UniversalLinkParserResult.Edition.Id(id, pageNumber)
                }

                if (jsoned.has("title")) {
                    val title = jsoned.optString("title")
                    val productTag = jsoned.optString("product_tag")
                    val pageNumber = jsoned.optInt("page_number", 1)
                    return UniversalLinkParserResult.Edition.Title(title, productTag, pageNumber)
                }
            }
            "section_asset" -> {
                if (jsoned.has("name")) {
                    val name = jsoned.optString("name")
                    return UniversalLinkParserResult.SectionAsset(name)
                }
            }
            "section_front" -> {
                // A section front given by id takes precedence over one given by url. The url
                // value must be a JSON object, because getJSONObject throws otherwise and parse
                // turns that into None.
                if (jsoned.has("id")) {
                    val id = jsoned.getString("id")
                    return UniversalLinkParserResult.SectionFront(id)
                }
                if (jsoned.has("url")) {
                    val url = jsoned.getJSONObject("url")
                    val path = url.optString("path")
                    val params = url.optJSONObject("params")

                    val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
                    // Gson reads the params into a raw HashMap, whole JSON numbers as Long and the
                    // rest as Double. Missing params become an empty map.
                    val paramsMap = gson.fromJson(params?.toString() ?: "{}", HashMap::class.java) as? Map<String, Any>
                    return UniversalLinkParserResult.SectionFrontUrl(path, paramsMap ?: emptyMap())
                }
            }
            "web_view_asset" -> {
                if (jsoned.has("name")) {
                    val name = jsoned.optString("name")
                    val fragment = jsoned.optString("fragment").ifNotNullOrBlank()
                    return UniversalLinkParserResult.WebViewAsset(name, fragment)
                }
            }
            "podcast_feed_channel_link" -> {
                if (jsoned.has("url")) {
                    val url = jsoned.getString("url")
                    return UniversalLinkParserResult.PodcastSeries(url)
                }
            }
            "none" -> {
                return UniversalLinkParserResult.None
            }
        }

        return UniversalLinkParserResult.None
    }

    /**
     * Closes the engine shared by all parse calls on this instance.
     */
    fun invalidate() {
        jsEngine.close()
    }

    fun parse(link: String): UniversalLinkParserResult {
        return try {
            tryParse(link)
        } catch (e: Exception) {
            Log.debug("Error evaluating js $e")
            UniversalLinkParserResult.None
        }
    }
}
