// Stand-in for the optional BlueConic module, which wraps that outside analytics service and is
// not in this tree. The app creates one logger per activity through create(); with no service
// behind it, the logger drops every event.
package fi.selbenix.blueconicanalytics;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.analytics.LibraryEventLogger;
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration;
import fi.selbenix.common.interfaces.AnalyticsContextUpdater;
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface;

public final class BlueConicAnalyticsEventLogger implements LibraryEventLogger {
    private BlueConicAnalyticsEventLogger() {
    }

    @NonNull
    public static BlueConicAnalyticsEventLogger create(
            @NonNull Activity activity,
            @NonNull HttpAnalyticsConfiguration configuration,
            @NonNull AnalyticsContextUpdater analyticsContextUpdater,
            @Nullable PrivacyPolicyConsentInterface privacyPolicyConsent
    ) {
        return new BlueConicAnalyticsEventLogger();
    }

    @Override
    public void onCreate(@NonNull Context context) {
    }

    @Override
    public void startSession() {
    }

    @Override
    public void resumeSession() {
    }

    @Override
    public void endSession() {
    }

    @Override
    public void setSignedIn(boolean isSignedIn) {
    }

    @Override
    public void addExternalAttributes(@NonNull Map<String, ?> externalAttributes) {
    }

    @Override
    public void removeExternalAttribute(@NonNull String externalAttribute) {
    }

    @Override
    public void onEvent(@NonNull Event event) {
    }
}
