// Stand-in for the optional AppNexus banner ad module, which wraps that outside ad service and is not
// in this tree. The app creates it by reflection from its one-String constructor (the ad provider
// config) and uses it as an AdViewProvider; it makes no ad views (EmptyAdViewProvider).
package fi.selbenix.appnexus;

import androidx.annotation.Nullable;

import fi.selbenix.stubs.ads.EmptyAdViewProvider;

public class AppnexusAdViewProvider extends EmptyAdViewProvider {
    public AppnexusAdViewProvider(@Nullable String adViewProviderConfigJson) {
        super("appnexus");
    }
}
