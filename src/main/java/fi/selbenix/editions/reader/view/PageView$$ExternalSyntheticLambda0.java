package fi.selbenix.editions.reader.view;

import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;
import com.google.firebase.messaging.FirebaseMessaging;

import fi.selbenix.ads.Ad;
import fi.selbenix.ads.AdView;

/**
 * One adapter serves two unrelated callbacks. Each method casts target to its own type, so target
 * must be a PageView when used as an AdView.Listener and a FirebaseMessaging when used as a token
 * listener.
 */
public final class PageView$$ExternalSyntheticLambda0 implements FirebaseInstanceIdInternal.NewTokenListener, AdView.Listener {
    public final Object target;

    public PageView$$ExternalSyntheticLambda0(Object target) {
        this.target = target;
    }


    @Override
    public void onAdLoaded(Ad ad) {
        // Throws ClassCastException if target is not a PageView.
        PageView.$r8$lambda$ZA16_v4lwDG8KOdptuJJFti7ebI((PageView) this.target, ad);
    }

    @Override
    public void onNewToken(String str) {
        FirebaseMessaging.$r8$lambda$9AxU5M0zf70iuHQkW0nM3ZfYiEY((FirebaseMessaging) this.target, str);
    }
}
