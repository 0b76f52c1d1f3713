package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Where the ads' analytics events go: a path, the event's name parts and its payload.
 */
public interface IAnalyticsLogger {
    void addAnalyticsEvent(@NonNull String path, @NonNull JSONArray namePath, @Nullable JSONObject payload);
}
