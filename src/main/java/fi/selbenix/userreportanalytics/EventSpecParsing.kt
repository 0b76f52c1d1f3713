package fi.selbenix.userreportanalytics

import fi.selbenix.common.Log

/**
 * One EventSpec per entry with a non-empty "triggers" list of strings; the optional
 * "required_privacy_policy_consent_key" must be a string. Other entries are logged and dropped.
 */
internal fun parseEventSpecs(raw: List<Map<String, Any?>>): List<EventSpec> = raw.mapNotNull { map ->
    val triggers = (map["triggers"] as? List<*>)?.filterIsInstance<String>()?.takeIf { it.isNotEmpty() }
    if (triggers == null) {
        Log.warn { "UserReport event spec parsing skipped, missing triggers: $map" }
        null
    } else {
        EventSpec(triggers, map["required_privacy_policy_consent_key"] as? String)
    }
}
