/*
 * Turns raw config maps into EventSpec objects for Firebase event logging. Each map must supply a
 * non-empty trigger list, a non-blank event name and a parameters map. An entry that lacks any of
 * these is logged as a warning and dropped, so the result can be shorter than the input or empty.
 * The consent key is optional.
 */
package fi.selbenix.firebaseanalytics;

import fi.selbenix.common.Log;
import fi.selbenix.common.UnsafeCastKt;
import fi.selbenix.common.utils.LetsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Triple;
import kotlin.text.StringsKt;

public final class FirebaseAnalyticsEventLoggerKt {
    static final List<EventSpec> parseEventSpecs(List<? extends Map<?, ?>> raw) {
        List<EventSpec> eventSpecs = new ArrayList<>();
        for (Map<?, ?> map : raw) {
            List<String> triggers = UnsafeCastKt.safeUncheckedCast(map.get("triggers"));
            // An empty trigger list counts as missing, just like an absent one.
            if (triggers != null && triggers.isEmpty()) {
                triggers = null;
            }
            String event = UnsafeCastKt.safeUncheckedCast(map.get("event"));
            if (event != null) {
                // A name made only of whitespace, such as "  ", counts as missing.
                if (StringsKt.isBlank(event)) {
                    event = null;
                }
            }
            Map<String, Object> parameters = UnsafeCastKt.safeUncheckedCast(map.get("parameters"));
            // A null result means the entry is skipped below. The three values themselves are used
            // as they are.
            Triple<List<String>, String, Map<String, Object>> requiredFields = LetsKt.allLetTuple(triggers, event, parameters);
            EventSpec eventSpec;
            if (requiredFields == null) {
                Log.warn(() -> missingFieldsMessage(map));
                eventSpec = null;
            } else {
                Object consentKey = map.get("required_privacy_policy_consent_key");
                // A non-string value here is turned into null instead of failing the whole entry.
                String requiredConsentKey = consentKey instanceof String ? (String) consentKey : null;
                eventSpec = new EventSpec(triggers, event, parameters, requiredConsentKey);
            }
            if (eventSpec != null) {
                eventSpecs.add(eventSpec);
            }
        }
        return eventSpecs;
    }

    private static final String missingFieldsMessage(Map<?, ?> entry) {
        return "Firebase event spec parsing skipped, missing required fields: " + entry;
    }
}
