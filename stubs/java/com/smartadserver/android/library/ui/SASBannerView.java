// Stand-in for the Smart AdServer Display SDK, which no registry here serves: only the members
// fi.selbenix.smartads calls. See SASBannerView for what it does.
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.model.SASAdPlacement;
import com.smartadserver.android.library.util.SASConfiguration;

/**
 * A banner. Loading shows a plain grey 300x250 placeholder naming the placement and reports it
 * loaded, or reports a failure when the SDK is not configured for the placement's site. The
 * listener is called on the main thread.
 */
public class SASBannerView extends FrameLayout {

    public interface BannerListener {
        void onBannerAdLoaded(SASBannerView banner, SASAdElement ad);

        void onBannerAdFailedToLoad(SASBannerView banner, Exception e);

        void onBannerAdClicked(SASBannerView banner);

        void onBannerAdExpanded(SASBannerView banner);

        void onBannerAdCollapsed(SASBannerView banner);

        void onBannerAdResized(SASBannerView banner);

        void onBannerAdClosed(SASBannerView banner);

        void onBannerAdVideoEvent(SASBannerView banner, int event);
    }

    /**
     * Hears the outcome of one ad request.
     */
    public interface AdResponseHandler {
        void onAdLoaded(SASAdElement ad);

        void onAdFailedToLoad(Exception e);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BannerListener bannerListener;

    private final AdResponseHandler proxyAdResponseHandler = new AdResponseHandler() {
        @Override
        public void onAdLoaded(SASAdElement ad) {
            if (bannerListener != null) {
                bannerListener.onBannerAdLoaded(SASBannerView.this, ad);
            }
        }

        @Override
        public void onAdFailedToLoad(Exception e) {
            if (bannerListener != null) {
                bannerListener.onBannerAdFailedToLoad(SASBannerView.this, e);
            }
        }
    };

    public SASBannerView(Context context) {
        super(context);
    }

    public void setBannerListener(BannerListener bannerListener) {
        this.bannerListener = bannerListener;
    }

    /**
     * The stand-in never refreshes a banner.
     */
    public void setRefreshInterval(int refreshInterval) {
    }

    /**
     * Passes the banner listener the outcome of a request.
     */
    public AdResponseHandler getProxyAdResponseHandler() {
        return proxyAdResponseHandler;
    }

    public void loadAd(final SASAdPlacement placement, final AdResponseHandler handler, boolean prefetch) {
        mainHandler.post(() -> {
            if (SASConfiguration.getSharedInstance().getSiteId() != placement.getSiteId()) {
                handler.onAdFailedToLoad(new IllegalStateException("Not configured for site " + placement.getSiteId()));
                return;
            }
            removeAllViews();
            TextView placeholder = new TextView(getContext());
            placeholder.setText("Ad " + placement);
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setBackgroundColor(Color.LTGRAY);
            addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            SASAdElement ad = new SASAdElement();
            ad.mPortraitWidth = 300;
            ad.mPortraitHeight = 250;
            ad.mLandscapeWidth = 300;
            ad.mLandscapeHeight = 250;
            handler.onAdLoaded(ad);
        });
    }
}
