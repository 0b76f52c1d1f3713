package fi.selbenix.common.analytics.http

import org.json.JSONObject

/**
 * [toString] gives [values] as a JSON object; nested maps and lists become objects and arrays.
 */
class AnalyticsJsonWrapper(private val values: Map<out String?, Any?>) {
    override fun toString(): String = JSONObject(values).toString()
}
