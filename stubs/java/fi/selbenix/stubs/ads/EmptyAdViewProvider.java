// Base of the banner ad module stand-ins (googleads, appnexus): an AdViewProvider with no ad service
// behind it, so it keeps the context and consent strings it is given and makes no ad views.
package fi.selbenix.stubs.ads;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import fi.selbenix.common.AdViewContainer;
import fi.selbenix.common.AdViewProvider;
import fi.selbenix.common.AdViewProviderOptions;

public abstract class EmptyAdViewProvider implements AdViewProvider {
    @NonNull
    private final String id;
    @Nullable
    private Context context;
    @Nullable
    private String iabConsentString;
    @Nullable
    private String usPrivacyConsentString;

    protected EmptyAdViewProvider(@NonNull String id) {
        this.id = id;
    }

    @NonNull
    @Override
    public String getId() {
        return id;
    }

    @Nullable
    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void setContext(@Nullable Context context) {
        this.context = context;
    }

    @Nullable
    @Override
    public AdViewContainer createAdView(@NonNull String id, int width, int height, @Nullable AdViewProviderOptions options) {
        return null;
    }

    @Override
    public void setAdData(@Nullable Map<?, ?> adData) {
    }

    @Nullable
    @Override
    public String getIabConsentString() {
        return iabConsentString;
    }

    @Override
    public void setIabConsentString(@Nullable String iabConsentString) {
        this.iabConsentString = iabConsentString;
    }

    @Nullable
    @Override
    public String getUsPrivacyConsentString() {
        return usPrivacyConsentString;
    }

    @Override
    public void setUsPrivacyConsentString(@Nullable String usPrivacyConsentString) {
        this.usPrivacyConsentString = usPrivacyConsentString;
    }
}
