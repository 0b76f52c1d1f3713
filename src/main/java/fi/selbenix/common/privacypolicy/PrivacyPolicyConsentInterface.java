package fi.selbenix.common.privacypolicy;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Consent manager contract. Call configure once, then query consent through the getters; the
 * string getters return null while nothing is saved.
 */
public interface PrivacyPolicyConsentInterface {

    /**
     * Configure PrivacyPolicyConsentManager.
     * Note: call this only once during runtime.
     *
     * @param activity         Activity to check if application is in the foreground.
     * @param helper           CmpPresentationHelper to handle updating the view.
     * @param appLifecycleSafe A runnable to be called when the app returns from the background.
     */
    void configure(
            @NonNull Activity activity,
            @NonNull CmpPresentationHelper helper,
            @NonNull Function0<Unit> appLifecycleSafe
    );

    void addListener(@NonNull PrivacyPolicyConsentListener listener);

    /**
     * May return null, so callers must handle a missing analytics consent string.
     */
    @Nullable
    String getAnalyticsPrivacyPolicyConsentString();

    boolean hasPrivacyConsentForKey(@NonNull String key);

    /**
     * Fetches the token groups that the user has consented to.
     *
     * @return List with token groups for allowed purposes. If no consent is given by the user,
     * returns all available token groups.
     */
    @NonNull
    List<String> getAcceptedKeys();

    /**
     * Returns non-APP specific part of IAB CMP string containing consent data for commonly
     * used ad partners.
     *
     * @return String or null if no string is saved.
     */
    @Nullable
    String getIabString();

    /**
     * Returns non-APP specific part of GPP CMP string containing consent data for any
     * GPP supported ad networks.
     *
     * @return String or null if no string is saved.
     */
    @Nullable String getGppString();

    /**
     * Returns list of applicable sections of the GPP CMP string containing consent data for any
     * GPP supported ad networks.
     *
     * @return String or null if no sections are applicable.
     */
    @Nullable String getGppSid();

    /**
     * Returns APP-specific part of US local CMP string containing consent data for local ad partners.
     *
     * @return String or null if no string is saved.
     */
    @Nullable String getUsString();

    /**
     * Notifies the consent manager that login state has changed.
     */
    void loginStateChanged();
}
