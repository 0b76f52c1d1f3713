package fi.selbenix.firebaseanalytics;

import fi.selbenix.common.Log;
import fi.selbenix.common.UnsafeCastKt;
import fi.selbenix.common.utils.LetsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kotlin.Triple;
import kotlin.text.StringsKt;

public final class FirebaseAnalyticsEventLoggerKt {
    public static String $r8$lambda$rkUcCbIqt55ySfMg9oh1l5tTlw0(Map map) {
        return missingFieldsMessage$lambda$0(map);
    }

    /**
     * Builds one EventSpec per raw map that has "triggers", "event" and "parameters". Any other
     * entry is logged and dropped, so the result can be shorter than the input.
     */
    static final List<EventSpec> parseEventSpecs(List<? extends Map<?, ?>> raw) {
        Iterable iterable = raw;
        Collection arrayList = new ArrayList();
        for (Object obj : iterable) {
            Map map = (Map) obj;
            Object obj2 = map.get("triggers");
            List list = obj2 != null ? (List) UnsafeCastKt.safeUncheckedCast(obj2) : null;
            // An empty trigger list counts as missing.
            if (list != null && list.isEmpty()) {
                list = null;
            }
            Object obj4 = map.get("event");
            String str = obj4 != null ? (String) UnsafeCastKt.safeUncheckedCast(obj4) : null;
            if (str != null) {
                // A blank event name counts as missing.
                if (StringsKt.isBlank(str)) {
                    str = null;
                }
            }
            Object obj5 = map.get("parameters");
            Map map2 = obj5 != null ? (Map) UnsafeCastKt.safeUncheckedCast(obj5) : null;
            Triple allLetTuple = LetsKt.allLetTuple(list, str, map2);
            Object eventSpec;
            // A null tuple is treated as missing required fields, so the entry is warned about and
            // skipped.
            if (allLetTuple == null) {
                Log.warn(() -> missingFieldsMessage$lambda$0(map));
                eventSpec = null;
            } else {
                list = (List) allLetTuple.getFirst();
                str = (String) allLetTuple.getSecond();
                map2 = (Map) allLetTuple.getThird();
                // The consent key is optional. A value that is not a String is treated as absent.
                Object consentKey = map.get("required_privacy_policy_consent_key");
                String str2 = consentKey instanceof String ? (String) consentKey : null;
                eventSpec = new EventSpec(list, str, map2, str2);
            }
            if (eventSpec != null) {
                arrayList.add(eventSpec);
            }
        }
        return (List) arrayList;
    }

    private static final String missingFieldsMessage$lambda$0(Map it) {
        return "Firebase event spec parsing skipped, missing required fields: " + it;
    }
}
