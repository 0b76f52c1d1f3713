/*
 * Turns ad analytics payloads into IAnalyticsLogger events under the path "ads". The payload's
 * notification type becomes the only name part, and the whole payload goes along with it. Native
 * page changes are wrapped as a "nativePageChange" payload that carries the page index and the ad
 * identifier.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;

import fi.selbenix.common.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the ads' analytics events into logger events under the path "ads", named by their
 * notificationType.
 */
class AnalyticsMraidEventProcessor {

    private static final String PATH = "ads";

    private final IAnalyticsLogger mAnalyticsLogger;

    AnalyticsMraidEventProcessor(@NonNull IAnalyticsLogger analyticsLogger) {
        mAnalyticsLogger = analyticsLogger;
    }

    void processAnalyticsEvent(@NonNull JSONObject parameters) {
        // optString gives an empty string when the type is missing, so such an event is still
        // sent, with the name [""].
        JSONArray namePath = new JSONArray().put(parameters.optString(RichieMraidEventProcessor.NOTIFICATION_TYPE_KEY));
        mAnalyticsLogger.addAnalyticsEvent(PATH, namePath, parameters);
    }

    void processNativePageChangeEvent(int pageIndex, String adIdentifier) {
        try {
            processAnalyticsEvent(new JSONObject()
                    .put(RichieMraidEventProcessor.NOTIFICATION_TYPE_KEY, "nativePageChange")
                    .put("pageIndex", pageIndex)
                    .put("adIdentifier", adIdentifier));
        } catch (JSONException e) {
            Log.error(e);
        }
    }
}
