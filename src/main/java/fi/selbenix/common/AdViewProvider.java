package fi.selbenix.common;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * The context and consent strings can be null until their setters are called.
 */
public interface AdViewProvider {
    @NonNull
    String getId();

    void setContext(@NonNull Context context);

    @Nullable
    Context getContext();

    /**
     * Can return null when no view is created.
     */
    @Nullable
    AdViewContainer createAdView(@NonNull String id, int width, int height, @NonNull AdViewProviderOptions options);

    void setAdData(@Nullable Map<?, ?> adData);

    void setIabConsentString(@NonNull String iabConsentString);

    void setUsPrivacyConsentString(@NonNull String usPrivacyConsentString);

    @Nullable
    String getIabConsentString();

    @Nullable
    String getUsPrivacyConsentString();
}
