/*
 * Hosts one ad inside a LinearLayout and keeps it in step with visibility, app and activity
 * lifecycle, and impression analytics. Configuring the view stores the ad and manager, then loads
 * the ad's JSON config through LegacyAsyncTask on the manager's executor. A valid native config
 * yields a NativeView or NativeMultiPageView child; otherwise an MRAID web view is added while its
 * files are copied and then loaded. didAppear and didDisappear bracket an impression whose length
 * in seconds is posted through the event processor. Once dispose runs, every entry point returns
 * early.
 */
package fi.selbenix.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.MraidAppEvent;
import fi.selbenix.common.ApplicationLifecycle;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.LegacyAsyncTask;
import fi.selbenix.common.webview.WebViewWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdView extends LinearLayout {

    /**
     * Highest native config featureLevel accepted; isNativeAdConfigValid rejects anything above
     * it.
     */
    private static final int AD_CONFIG_FEATURE_LEVEL = 2;
    /**
     * File name looked up inside the ad's directory by loadNativeAdConfig.
     */
    private static final String AD_CONFIG_FILE_NAME = "richiead-index.json";

    public interface Listener {
        void onAdLoaded(@NonNull Ad ad);
    }

    private Ad mAd;
    private AdManagerInternal mAdManager;
    private RichieMraidEventProcessor mEventProcessor;
    private ApplicationLifecycle mApplicationLifecycle;
    private ActivityLifecycleNotifier mActivityLifecycleNotifier;
    private Listener mListener;
    private MraidWebViewWrapper mMraidWebViewWrapper;
    /**
     * Child that fills this view, either the MRAID WebView or a native view; onMeasure and
     * onLayout forward sizing to it.
     */
    private View mContentView;

    /**
     * Set once content is ready (native view created or web view loaded) so onAdLoaded fires only
     * once per load; postImpression requires it.
     */
    private boolean mAdViewLoaded;
    /**
     * Set by the web view's load-failure callback; postImpression then reports an error event
     * instead of an impression.
     */
    private boolean mAdViewLoadFailed;
    /**
     * True between didAppear and didDisappear; it guards against double calls and decides whether
     * detaching or backgrounding closes an impression.
     */
    private boolean mAdViewVisible;
    /**
     * Records that backgrounding hid a visible ad, so returning to the foreground re-runs
     * didAppear.
     */
    private boolean mAdViewVisibleButInBackground;
    /**
     * Latches true at the first didAppear and is never reset; dispose uses it to choose the
     * didNotAppear callbacks.
     */
    private boolean mAdViewShown;

    /**
     * Start time of the current impression, reset by every didAppear; read when computing the
     * duration.
     */
    private Date mAdImpressionStart;
    private boolean mDisposed;
    private boolean mIsTouchInterceptionEnabled;
    private final List<Runnable> mViewDidAppearCallbacks = new ArrayList<>();
    private final List<Runnable> mViewDidDisappearCallbacks = new ArrayList<>();
    private final List<Runnable> mViewDidNotAppearCallbacks = new ArrayList<>();

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //region public methods

    // Configures the ad view with the provided ad.
    // Can only be called once during the view's lifespan.
    public void configure(@NonNull Ad ad, @Nullable Listener listener) {
        configureAdView(ad, listener);
    }

    // Configures the ad view with the provided slotAd flight and registers it with the ad manager.
    // Can only be called once during the view's lifespan.
    public void configure(@NonNull SlotAdFlight slotAd, @Nullable Listener listener) {

        // configureAdView assigns mAdManager, which the registration below needs.
        configureAdView(slotAd.getAd(), listener);
        Assertions.assertTrue(mAdManager != null);
        //noinspection ConstantConditions
        mAdManager.registerAdViewWithSlotAd(this, slotAd);
    }

    // Registers a callback for when the ad view did appear.
    public void addViewDidAppearCallback(@Nullable Runnable callback) {
        mViewDidAppearCallbacks.add(callback);
    }

    // Registers a callback for when the ad view did disappear.
    public void addViewDidDisappearCallback(@Nullable Runnable callback) {
        mViewDidDisappearCallbacks.add(callback);
    }

    // Registers a callback for when the ad view did not appear, but was marked for disposal.
    public void addViewDidNotAppearCallback(@Nullable Runnable callback) {
        mViewDidNotAppearCallbacks.add(callback);
    }

    // Disposes of the ad view. The ad view is not usable after this call and must not be used.
    // If the ad view has never been shown, the didNotAppear callbacks are run.
    public void dispose() {

        if (isDisposed()) {
            Log.error("Ad view has been disposed.");
            return;
        }
        if (mAd == null && mMraidWebViewWrapper == null && mContentView == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        if (mAd != null) {
            Log.debug("id: " + mAd.getIdentifier());
        }
        else {
            Log.error("AdView has not been configured.");
        }

        // These callbacks run before any field is cleared, so the view is still configured while
        // they execute.
        if (!mAdViewShown) {
            for (Runnable callback : mViewDidNotAppearCallbacks) {
                callback.run();
            }
        }

        if (mMraidWebViewWrapper != null) {
            mMraidWebViewWrapper.dispose();
            mMraidWebViewWrapper = null;
        }

        if (mContentView instanceof INativeView) {
            ((INativeView) mContentView).dispose();
            mContentView = null;
        }

        if (mActivityLifecycleNotifier != null) {
            mActivityLifecycleNotifier.stopListeningForActivityLifecycleCallbacks();
            mActivityLifecycleNotifier = null;
        }

        if (mApplicationLifecycle != null) {
            mApplicationLifecycle.stopListeningForApplicationLifecycleCallbacks();
            mApplicationLifecycle = null;
        }

        mEventProcessor = null;
        mAdManager = null;
        mListener = null;
        mAd = null;

        // Clearing the lists drops references the caller registered; mDisposed then makes every
        // public method return early.
        mViewDidAppearCallbacks.clear();
        mViewDidDisappearCallbacks.clear();
        mViewDidNotAppearCallbacks.clear();

        mDisposed = true;
    }

    public void didAppear() {

        if (isDisposed()) {
            Log.error("Ad view has been disposed.");
            return;
        }
        if (mAdViewVisible) {
            Log.debug("Ad view has already been marked visible.");
            return;
        }
        if (mAd == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        Log.debug("id: " + mAd.getIdentifier());

        if (mMraidWebViewWrapper != null) {
            mMraidWebViewWrapper.didAppear();
        }

        if (mContentView instanceof INativeView) {
            ((INativeView) mContentView).didAppear();
        }

        // Each appearance starts a new impression clock; didDisappear later reports the time
        // elapsed since this point.
        mAdImpressionStart = new Date();
        mAdViewVisible = true;
        mAdViewShown = true;

        for (final Runnable callback : mViewDidAppearCallbacks) {
            callback.run();
        }
    }

    public void didDisappear() {

        if (isDisposed()) {
            Log.error("Ad view has been disposed.");
            return;
        }
        if (!mAdViewVisible) {
            Log.verbose("Ad view is not visible.");
            return;
        }
        if (mAd == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        Log.debug("id: " + mAd.getIdentifier());

        if (mMraidWebViewWrapper != null) {
            mMraidWebViewWrapper.didDisappear();
        }

        // postImpression runs while mAdViewVisible is still true and reads mAdImpressionStart,
        // which the next didAppear overwrites.
        postImpression(mAd.getIdentifier());

        mAdViewVisible = false;

        for (final Runnable callback : mViewDidDisappearCallbacks) {
            callback.run();
        }
    }

    /**
     * Only the first call on a live view does anything: a second call is refused once mAd is set,
     * and a disposed view is refused too. Lifecycle observers exist only when the context is an
     * Activity.
     */
    public void configureAdView(
            @NonNull final Ad ad,
            @Nullable Listener listener) {

        if (isDisposed()) {
            Log.error("Ad view has been disposed.");
            return;
        }
        if (mAd != null) {
            Log.error("An ad view is currently not reusable, please create a new one.");
            return;
        }

        mActivityLifecycleNotifier = createActivityLifecycleNotifier(getContext());
        mApplicationLifecycle = createApplicationLifecycle(getContext());

        mAdManager = AdManager.getInstance();

        mAd = ad;
        mListener = listener;
        mEventProcessor = mAdManager.getEventProcessor();

        // Loading finishes asynchronously, and the content view is added later inside the
        // loadAdView callback.
        loadAdView(mAdManager, ad, mEventProcessor);
    }

    //endregion


    //region internal

    private boolean isDisposed() {
        return mDisposed;
    }

    /**
     * Reports how long the ad was visible, but only after didAppear and a completed load. A failed
     * load sends an error event instead.
     */
    private void postImpression(@NonNull final String adID) {

        Log.debug("");

        if (mAdImpressionStart == null) {
            Log.warn("didAppear hasn't been called!");
            return;
        }
        if (!mAdViewLoaded) {
            Log.debug("Ad hasn't been loaded yet. Has configure() been called?");
            return;
        }

        if (mAdViewLoadFailed) {
            Log.debug("Loading the ad view has failed, not posting impression.");
            postError();
            return;
        }

        if (mEventProcessor == null) {
            Log.error("AdView has not been configured.");
            return;
        }
        // Example: a 2500 ms impression produces {"notificationType":"impression","duration":2.5},
        // with the duration written unquoted as a JSON number.
        String analyticsEvent =
                "{\"notificationType\":\"impression\",\"duration\":" + getImpressionDurationAsString() + "}";
        mEventProcessor.handleEventMessage("richie.analyticsevent", analyticsEvent, null, adID,
                getContext()
        );
    }

    /**
     * Sends an ad_load_failed error event carrying the impression duration and the ad identifier
     * to the manager.
     */
    private void postError() {

        if (mAdManager == null || mAd == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        try {
            JSONArray tags = new JSONArray().put("ad_load_failed");
            JSONObject argument = new JSONObject()
                    .put("duration", getImpressionDurationAsString())
                    .put("adID", mAd.getIdentifier());
            mAdManager.addErrorAnalyticsEvent(tags, argument);
        }
        catch (JSONException e) {
            Log.error(e);
        }
    }

    private void loadAdView(
            @NonNull AdManagerInternal adManager,
            @NonNull final Ad ad,
            @NonNull RichieMraidEventProcessor eventProcessor) {

        // The first lambda reads the config file and its result is handed to the second as config.
        // Both lambdas check isDisposed because dispose can run while the load is pending.
        LegacyAsyncTask.asyncTask(() -> {
            if (isDisposed()) {
                return null;
            }
            Log.verbose("Loading native ad config from disk.");
            return loadNativeAdConfig(ad);
        }, config -> {
            if (isDisposed()) {
                return null;
            }
            // Ad types: 1 = native page, 2 = native multipage, 3 = MRAID.
            int adType;
            // Only a config that passes validation selects a native type; a missing or invalid one
            // falls through to MRAID.
            if (config != null && isNativeAdConfigValid(config)) {
                adType = getNativeAdConfigType(config);
            }
            else {
                if (config != null) {
                    Log.error("Native ad expected but could not load config! " +
                            "Falling back to MRAID ad.");
                }
                // Lack of config just means an MRAID ad
                adType = Ad.MRAID_AD;
            }

            // getNativeAdConfigType can return the unknown type, which matches no case here, so no
            // content view is created and the view stays empty.
            switch (adType) {
                case Ad.NATIVE_AD:
                case Ad.NATIVE_MULTI_PAGE_AD:
                    Log.verbose("Loading native ad. (" + adType + ")");
                    createNativeView(config, adManager.getExecutor(), ad, adType);
                    // The content view is made transparent below, so this background shows behind
                    // the ad: black for native, white for MRAID.
                    setBackgroundColor(Color.BLACK);
                    break;

                case Ad.MRAID_AD:
                    Log.verbose("Loading MRAID ad.");
                    createMraidWebView(ad, eventProcessor, adManager);
                    setBackgroundColor(Color.WHITE);
                    break;

                default:
                    Log.error("Ad type should be mraid or native.");
                    break;
            }

            // Lay out the new content view to fill this view.
            if (mContentView != null) {
                mContentView.setBackgroundColor(Color.TRANSPARENT);

                mContentView.measure(
                        MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
                mContentView.layout(0, 0, getWidth(), getHeight());
            }
            return null;
        }, adManager.getExecutor());
    }

    /**
     * Copies the MRAID files for the ad into its container directory, then starts loading the web
     * view. The load is skipped if the view was disposed while the copy ran.
     */
    private void copyMraidAndStartLoading(
            @NonNull final Ad ad, @NonNull AdManagerInternal adManager, final MraidWebViewWrapper mraidWebContentView) {
        LegacyAsyncTask.voidAsyncTask(() -> {
            adManager.copyMraid(ad.getIdentifier(), ad.getContainerDir());
            return null;
        }, () -> {
            if (isDisposed()) {
                return null;
            }
            Log.debug("URL: " + ad.getLocalIndexURL());
            mraidWebContentView.load();
            return null;
        }, adManager.getExecutor());
    }

    /**
     * Returns null for non-Activity contexts, and dispose and configureAdView both tolerate that
     * null.
     */
    @Nullable
    private ActivityLifecycleNotifier createActivityLifecycleNotifier(@NonNull Context context) {
        if (context instanceof Activity) {
            return new ActivityLifecycleNotifier((Activity) context) {
                @Override
                public void onActivityDestroyed() {
                    // Skipping an already disposed view avoids the error path at the top of
                    // dispose.
                    if (isDisposed()) {
                        return;
                    }
                    // Disposes automatically so that a view the caller forgot to dispose is still
                    // torn down with its activity.
                    Log.error("Owning activity destroyed, but AdView has not been disposed. Disposing.");
                    dispose();
                }
            };
        }
        return null;
    }

    /**
     * Turns app backgrounding into a simulated disappear and foregrounding into a reappear, so
     * time spent in the background is not counted as impression time.
     */
    @Nullable
    private ApplicationLifecycle createApplicationLifecycle(@NonNull Context context) {
        if (context instanceof Activity) {
            return new ApplicationLifecycle(
                    new ApplicationLifecycle.Callbacks() {
                        @Override
                        public void onAppToForeground() {
                            // Only a view that backgrounding hid is reshown; one that was already
                            // hidden stays hidden.
                            if (mAdViewVisibleButInBackground) {
                                didAppear();
                            }
                            mAdViewVisibleButInBackground = false;
                        }

                        @Override
                        public void onAppToBackground() {
                            // didDisappear posts the impression and clears mAdViewVisible, so the
                            // flag below is what remembers to restore visibility.
                            if (mAdViewVisible) {
                                didDisappear();
                                mAdViewVisibleButInBackground = true;
                            }
                        }
                    });
        }
        return null;
    }

    @NonNull
    private MraidWebViewWrapper createMraidWebView(
            @NonNull final Ad ad, @NonNull RichieMraidEventProcessor eventProcessor, @NonNull AdManagerInternal adManager) {
        // The wrapper and its WebView are stored before copying starts, so dispose can release
        // them even while the copy is still running.
        final MraidWebViewWrapper result = createMraidWebView(ad, eventProcessor);
        mMraidWebViewWrapper = result;
        addView(result.getWebView());
        mContentView = result.getWebView();

        // Starts the MRAID copy and loading process asynchronously.
        copyMraidAndStartLoading(ad, adManager, result);
        return result;
    }

    /**
     * Builds the wrapper at full size with the ad's local index URL set. Only the load and
     * load-failure callbacks have behavior; the rest decline or do nothing.
     */
    @NonNull
    private MraidWebViewWrapper createMraidWebView(@NonNull final Ad ad, @NonNull RichieMraidEventProcessor eventProcessor) {

        final MraidWebViewWrapper webViewWrapper = new MraidWebViewWrapper(getContext(), eventProcessor, ad, false);

        webViewWrapper.getWebView().setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        webViewWrapper.setListener(new MraidWebViewWrapper.Listener() {
            @Override
            public boolean skipOverrideUrlLoading(@NonNull View view, @NonNull String url) {
                return false;
            }

            @Override
            public boolean contentInterceptedByClient(@NonNull String url) {
                return false;
            }

            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(@NonNull WebView view, @NonNull WebResourceRequest request) {
                return null;
            }

            @Override
            public void onMraidAppEvent(@NonNull MraidAppEvent event) {
            }

            @Override
            public void onWebViewLoaded(boolean isReload) {
                Log.debug("");

                if (isDisposed()) {
                    return;
                }
                // On a reload the flag is cleared, so the steps below run again as for a first
                // load.
                if (isReload) {
                    mAdViewLoaded = false;
                }
                // If didAppear ran before the page finished loading, the wrapper is told again now
                // that content exists. Example: didAppear, then load completes, then
                // wrapper.didAppear is called here once.
                if (mAdViewVisible && !mAdViewLoaded) {
                    webViewWrapper.didAppear();
                }
                if (!mAdViewLoaded && mListener != null) {
                    mListener.onAdLoaded(mAd);
                }
                mAdViewLoaded = true;
            }

            @Override
            public void onWebViewLoadFailed(int errorCode, @Nullable String description, @Nullable String failingUrl) {
                Log.debug("");
                // Only a flag is set; the failure is reported later through postImpression when
                // the view disappears or detaches.
                mAdViewLoadFailed = true;
            }

            @Override
            public void onPageCommitVisible(@NonNull WebView webView, @NonNull String url) {
            }

            @Override
            public void onEventReceived(@NonNull String message, @NonNull String command) {
            }

            @Override
            public void onLinkClicked(@NonNull String url) {
            }

            @Override
            public void onProgressChanged(@NonNull WebView webView, int newProgress) {
            }

            @Override
            public void onConsoleMessage(@NonNull String message) {
            }

            @Override
            public void onShowCustomView(@NonNull WebView webView, @NonNull View view, @NonNull WebChromeClient.CustomViewCallback callback) {
            }

            @Override
            public void onHideCustomView(@NonNull WebView webView) {
            }

            @Override
            public boolean onShowFileChooser(@NonNull ValueCallback<Uri[]> filePathCallback, @NonNull WebChromeClient.FileChooserParams fileChooserParams) {
                return false;
            }
        });
        webViewWrapper.setUrl(ad.getLocalIndexURL());
        return webViewWrapper;
    }

    /**
     * Creates the native or multipage view from the config and installs it as the full-size
     * content view. Any other type logs a warning and leaves no content view, so the listener is
     * not notified.
     */
    private void createNativeView(
            JSONObject config, Executor executor, @NonNull Ad ad, int adType) {
        NativeView.Listener listener =
                new NativeView.Listener() {

                    @Override
                    public void onLinkClicked(String url) {
                        onNativeViewLinkClicked(url);
                    }

                    @Override
                    public void onPageChange(int pageIndex) {
                        onNativeViewPageChange(pageIndex);
                    }
                };

        final View view;
        // Create native view using config.
        switch (adType) {
            case Ad.NATIVE_AD:
                view = new NativeView(
                        getContext(), ad, config, listener, executor, mIsTouchInterceptionEnabled);
                break;

            case Ad.NATIVE_MULTI_PAGE_AD:
                view = new NativeMultiPageView(
                        getContext(), ad, config, executor, listener, mIsTouchInterceptionEnabled);
                break;

            default:
                Log.warn("Unexpected ad type: " + adType);
                return;
        }

        view.setLayoutParams(
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(view);
        mContentView = view;

        // If the ad has been loaded before and this isn't the first time we create the
        // view, don't call the callback.
        if (!mAdViewLoaded && mListener != null) {
            mListener.onAdLoaded(mAd);
        }

        mAdViewLoaded = true;
    }

    private void onNativeViewLinkClicked(final String url) {

        if (mEventProcessor != null && mAd != null) {
            mEventProcessor.postMraidOpenUrl(url, mAd.getIdentifier(), getContext());
        }
    }

    private void onNativeViewPageChange(final int pageIndex) {

        if (mEventProcessor != null && mAd != null) {
            mEventProcessor.postNativePageChange(pageIndex, mAd.getIdentifier());
        }
    }

    // Null is returned in case the config could not be loaded.
    @Nullable
    private static JSONObject loadNativeAdConfig(@NonNull Ad ad) {
        // The config lives in the ad's directory, which is separate from the container directory
        // used for the MRAID copy.
        File configFile = new File(ad.getDir(), AD_CONFIG_FILE_NAME);
        return Helpers.loadJsonObject(configFile);
    }

    /**
     * A config passes when featureLevel is between 1 and AD_CONFIG_FEATURE_LEVEL and a layers key
     * exists. Example: featureLevel 3 fails, and a missing featureLevel makes getInt throw, which
     * also fails.
     */
    private static boolean isNativeAdConfigValid(JSONObject config) {
        if (config == null) {
            Log.error("Missing native ad config.");
            // Native ads always have config in the file.
            return false;
        }
        try {
            int featureLevel = config.getInt("featureLevel");
            if (featureLevel == 0 || featureLevel > AD_CONFIG_FEATURE_LEVEL) {
                Log.error("Native ad feature level " + featureLevel + " not supported");
                return false;
            }
            if (!config.has("layers")) {
                Log.error("Native ad layers config is missing.");
                return false;
            }
        }
        catch (JSONException ignored) {
            Log.error("Bad native ad config.");
            return false;
        }
        return true;
    }

    // Returns 0 for an unknown type, 1 for a native page and 2 for a native multipage ad.
    private static int getNativeAdConfigType(JSONObject config) {
        JSONArray layers = config.optJSONArray("layers");
        if (layers == null || layers.length() == 0) {
            // 0 layers is not supported.
            return Ad.UNKNOWN_AD;
        }
        // Only the first layer decides the type: "multipage" selects the multipage view, any other
        // non-empty type a single native page.
        JSONObject firstLayer = layers.optJSONObject(0);
        if (firstLayer == null) {
            return Ad.UNKNOWN_AD;
        }
        String type = firstLayer.optString("type");
        if (TextUtils.isEmpty(type)) {
            return Ad.UNKNOWN_AD;
        }
        else if (type.equals("multipage")) {
            return Ad.NATIVE_MULTI_PAGE_AD;
        }
        else {
            return Ad.NATIVE_AD;
        }
    }

    /**
     * Returns seconds as a decimal string, or "0" if didAppear never ran. Example: start at 1000
     * ms and end at 3500 ms gives a difference of 2500, so "2.5".
     */
    private String getImpressionDurationAsString() {
        String duration = "0";
        if (mAdImpressionStart != null) {
            Date impressionEnd = new Date();
            long diff = impressionEnd.getTime() - mAdImpressionStart.getTime();
            duration = String.valueOf(diff / 1000.0);
        }
        return duration;
    }

    /**
     * Read only when a native view is constructed, so setting it before configure is the way to
     * make sure it applies.
     */
    public boolean isTouchInterceptionEnabled() {
        return mIsTouchInterceptionEnabled;
    }

    public void setTouchInterceptionEnabled(boolean enabled) {
        mIsTouchInterceptionEnabled = enabled;
    }
    //endregion

    //region WebView
    @Nullable
    public WebViewWrapper getWebViewWrapper() {
        // Non-null only for MRAID ads, and only after the asynchronous config load chose MRAID and
        // before dispose.
        return mMraidWebViewWrapper != null ? mMraidWebViewWrapper.getWebViewWrapper() : null;
    }

    //endregion

    //region overriding

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (mContentView != null) {
            Log.verbose("width spec: " + widthMeasureSpec + ", height spec: " + heightMeasureSpec);
            // The parent's measure specs are passed straight to the child, so the content view is
            // sized under the same constraints as this view.
            mContentView.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onLayout(
            boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (mContentView != null) {
            Log.verbose("layout: " + l + "," + t + "-" + r + "," + b);
            // The child is positioned in this view's own coordinates, filling it. Example: l=10,
            // t=0, r=330, b=250 lays it out at 0,0 to 320,250.
            mContentView.layout(0, 0, r - l, b - t);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (isDisposed()) {
            return;
        }

        if (mAd == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        // A detach while visible closes the impression but neither tells the web view nor runs the
        // didDisappear callbacks.
        if (mAdViewVisible) {
            postImpression(mAd.getIdentifier());
            mAdViewVisible = false;
        }
    }

    //endregion
}
