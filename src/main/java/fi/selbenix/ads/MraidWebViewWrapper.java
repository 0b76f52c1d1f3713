package fi.selbenix.ads;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import fi.selbenix.ads.interfaces.MraidAppEvent;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.KeyValueStore;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.ui.DoubleTapListener;
import fi.selbenix.common.webview.WebViewWrapper;
import fi.selbenix.common.webview.WebViewWrapperFactory;

/**
 *  This is a proxy class to WebViewWrapper (to be explicit - now WebView).
 */
public final class MraidWebViewWrapper implements RichieMraidEventProcessor.CallbackHandler,
        RichieMraidEventProcessor.UrlInterceptor, RichieMraidEventProcessor.AppEvents {

    /**
     * Used to query the package manager and intent handlers for capabilities, and passed to the
     * event processor with each event.
     */
    private final Context mContext; // NOTE: This does not need to be application context!

    private final RichieMraidEventProcessor mEventProcessor;

    /**
     *  WebViewWrapper (WebView) that displays the content.
     */
    private final WebViewWrapper mWebViewWrapper;

    private final Ad mAd; // Used to get ad identifier

    private String mUrl;

    /**
     * Cleared whenever a page starts loading. Set once adWasLoaded has been sent for that page.
     * didAppear and didDisappear only evaluate JavaScript while this is true.
     */
    private boolean mWebViewLoaded;

    /**
     * Set when didAppear arrives before the page has loaded, replayed by onPageFinished, and
     * cleared by didDisappear.
     */
    private boolean mPendingDidAppearEvent = false;

    /**
     * Keeps adBecameVisible and adWasDismissed strictly alternating, so neither is sent twice in a
     * row.
     */
    private boolean mVisible;

    public interface Listener {

        /**
         *  Callback invoked when event (via Javascript interface) is received
         *
         * @param event Event
         * @param data Event data
         */
        void onEventReceived(String event, String data);

        /**
         * Receive console messages from Javascript
         *
         * @param message Log message
         */
        void onConsoleMessage(String message);

        /**
         * Called when the loaded page becomes visible.
         *
         * @param view Web view
         * @param url Url of the page
         */
        void onPageCommitVisible(WebView view, String url);

        WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest webResourceRequest);

        /**
         * Web view loading progress changed
         *
         * @param value integer in range of 0 - 100
         */
        void onProgressChanged(WebView view, int value);

        /**
         * Web view content finished loading
         *
         * @param html true if a local file is loaded
         */
        void onWebViewLoaded(boolean html);

        /**
         * Web view finished loading with errors
         *
         * @param errorCode  Error code returned by WebViewClient.onReceivedError()
         * @param description Error description returned by WebViewClient.onReceivedError()
         * @param failingUrl Failing URL
         */
        void onWebViewLoadFailed(int errorCode, String description, String failingUrl);

        void onHideCustomView(WebView view);

        /**
         * Tell the client to show a custom view.
         *
         * @param customView View is displayed in fullscreen. Include view into the view hierarchy of
         *                   the calling activity.
         * @param callback Invoke it to hide the custom view.
         */
        void onShowCustomView(WebView view, View customView, WebChromeClient.CustomViewCallback callback);

        /**
         * Tell the client to open a file chooser.
         *
         * @param filePathCallback Invoke {@link ValueCallback#onReceiveValue} to set result of
         *                         the file chooser invocation.
         * @param fileChooserParams File Chooser parameters.
         * @return {@code True} if the file chooser was handled successfully, otherwise {@code False}.
         */
        boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);

        /**
         * A customizable action.
         *
         * @param url Url link.
         */
        void onLinkClicked(String url);

        /**
         * Control Richie.MRAID event
         *
         * @param appEvent See {@link MraidAppEvent}
         */
        void onMraidAppEvent(MraidAppEvent appEvent);

        /**
         * Indication that particular url is being intercepted.
         * Tells client to handle content for this url or to allow RichieSDK to handle it
         *
         * @param url String that represents url.
         * @return {@code True} if client handled url. {@code False} otherwise (RichieSDK will handle
         * it)
         */
        boolean contentInterceptedByClient(String url);

        /**
         * If the method returns true, shouldOverrideUrlLoading is skipped.
         */
        boolean skipOverrideUrlLoading(View view, String url);
    }

    private Listener mListener;

    /**
     * Built on the first page finish and reused for the lifetime of this instance, so later device
     * changes are not picked up.
     */
    private String mMraidDeviceCapabilities;

    /**
     * Registers this instance as the processor's callback handler, URL interceptor and app-event
     * sink, so each processor serves one wrapper. With no ad, the id passed to the factory is
     * null.
     */
    public MraidWebViewWrapper(Context context, RichieMraidEventProcessor eventProcessor, Ad ad, boolean privateBrowsing) {
        mContext = context;

        mEventProcessor = eventProcessor;
        eventProcessor.setCallbackHandler(this);
        eventProcessor.setUrlInterceptor(this);
        eventProcessor.setAppEvents(this);

        final String adDirectoryPath = (ad != null) ? ad.getLocalIndex().getParent() : null;

        mWebViewWrapper = WebViewWrapperFactory.INSTANCE.webViewWrapper(context, adDirectoryPath, privateBrowsing);
        mAd = ad;

        configureWebView();
    }

    public void evaluateJavascript(String js) {
        mWebViewWrapper.evaluateJavascript(js);
    }

    public void evaluateJavascript(String js, @Nullable ValueCallback<String> resultCallback) {
        mWebViewWrapper.evaluateJavascript(js, resultCallback);
    }

    /**
     * No ad, private browsing off, and unlike the four-argument constructor no toast presenter is
     * set.
     */
    public MraidWebViewWrapper(Context context, KeyValueStore keyValueStore, IUrlDownloadQueue downloadQueue) {
        this(context,
                new RichieMraidEventProcessor(null, keyValueStore, new MraidNativeRequest(downloadQueue)),
                null, false);
    }

    /**
     * @param context Context
     * @param keyValueStore Key value store
     * @param downloadQueue Url download queue
     * @param privateBrowsing Private browsing enabled
     */
    public MraidWebViewWrapper(Context context, KeyValueStore keyValueStore, IUrlDownloadQueue downloadQueue, boolean privateBrowsing) {
        this(context,
                new RichieMraidEventProcessor(null, keyValueStore, new MraidNativeRequest(downloadQueue)),
                null, privateBrowsing);

        // Set after delegation because the processor is only reachable through the field once the
        // other constructor has run.
        mEventProcessor.setToastPresenter(new RichieMraidEventProcessor.ToastPresenter(context));
    }

    private void configureJavascriptInterface() {
        // NOTE: also see onConsoleMessage() in configureWebViewClient
        mWebViewWrapper.configureJavascriptInterface((type, name, data) -> {
            // The processor handles the event before the listener hears of it. The listener is
            // read once into a local, so a concurrent dispose cannot null it between the check and
            // the call.
            mEventProcessor.handleEventMessage(type, name, data, getAdIdentifier(), mContext);

            final Listener listener = mListener;
            if (listener != null) {
                listener.onEventReceived(type, name);
            }
        });
    }

    private void configureWebView() {
        configureJavascriptInterface();
        configureWebViewClient();
    }

    private void configureWebViewClient() {
        final WebViewWrapper.WebViewClient webViewClient = new WebViewWrapper.WebViewClient() {
            @Override
            public void onConsoleMessage(View view, String message) {
                Log.debug(message);

                if (mListener != null) {
                    mListener.onConsoleMessage(message);
                }
            }

            @Override
            public void onHideCustomView(WebView view) {
                if (mListener != null) {
                    mListener.onHideCustomView(view);
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                if (mListener != null) {
                    mListener.onPageCommitVisible(view, url);
                }
            }

            @Override
            public void onPageFinished(View view, String url) {
                MraidWebViewWrapper.this.onPageFinished(url);
            }

            @Override
            public void onPageStarted(View view, String url) {
                // A new navigation makes the next onPageFinished send adWasLoaded again.
                mWebViewLoaded = false;
            }

            @Override
            public void onProgressChanged(View view, int value) {
                if (mListener != null) {
                    mListener.onProgressChanged((WebView) view, value);
                }
            }

            @Override
            public void onReceivedError(View view, int errorCode, String description, String failingUrl) {
                Log.error("Error code: " + errorCode + ", description: '" + description + "', failingUrl: " + failingUrl);

                if (mListener != null) {
                    mListener.onWebViewLoadFailed(errorCode, description, failingUrl);
                }
            }

            @Override
            public void onShowCustomView(WebView view, View customView, WebChromeClient.CustomViewCallback callback) {
                if (mListener != null) {
                    mListener.onShowCustomView(view, customView, callback);
                }
            }

            @Override
            public boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                if (mListener != null) {
                    return mListener.onShowFileChooser(filePathCallback, fileChooserParams);
                } else {
                    return false;
                }
            }

            @Override
            public @Nullable WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest webResourceRequest) {
                if (mListener != null) {
                    return mListener.shouldInterceptRequest(view, webResourceRequest);
                } else {
                    return null;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(View view, String url) {
                // When the listener opts out, returning false lets the WebView load the URL itself
                // and bypasses all scheme handling below.
                if (mListener != null && mListener.skipOverrideUrlLoading(view, url)) {
                    return false;
                }
                return MraidWebViewWrapper.this.shouldOverrideUrlLoading(view, url);
            }

        };

        mWebViewWrapper.configureWebViewClients(webViewClient);
    }

    private void evaluateAdBecameVisible() {
        mWebViewWrapper.evaluateJavascript("richie.sdk.adBecameVisible()");
    }

    private void evaluateAdWasDismissed() {
        mWebViewWrapper.evaluateJavascript("richie.sdk.adWasDismissed()");
    }

    private String getAdIdentifier() {
        final Ad ad = mAd;

        if (ad != null) {
            return ad.getIdentifier();
        } else {
            // With no ad the processor receives an empty identifier, never null.
            return ""; // TODO: return null?
        }
    }

    /**
     * Example: a device with telephony, a calendar insert handler and hardware acceleration yields
     * "'storePicture','sms','tel','calendar','inlineVideo'". Without any of them it yields
     * "'storePicture'". storePicture is always first, so every later part can be prefixed with a
     * comma.
     */
    private String getMraidDeviceCapabilities() {
        String capabilities = mMraidDeviceCapabilities;
        if (capabilities != null) {
            return capabilities;
        }

        final String telephony;
        if ((mContext.getPackageManager() != null) &&
                mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            telephony = "'sms','tel'";
        } else {
            telephony = "";
        }

        capabilities = "'storePicture'" + (telephony.isEmpty() ? "" : "," + telephony);

        // Calendar is supported only if an app can handle inserting calendar events
        final Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setData(CalendarContract.Events.CONTENT_URI);

        if (Helpers.isIntentAvailable(mContext, intent)) {
            capabilities += ",'calendar'";
        }

        // The answer depends on the window the view is attached to when the first page finishes,
        // and is cached with the rest.
        if (mWebViewWrapper.getView().isHardwareAccelerated()) {
            capabilities += ",'inlineVideo'";
        }

        mMraidDeviceCapabilities = capabilities;

        return capabilities;
    }

    /**
     * Every finish notifies the listener, but adWasLoaded is sent only once per page start. File
     * URLs always resend it.
     */
    private void onPageFinished(String url) {
        Log.debug(url);

        boolean html = false;

        // TODO: do we need this?
        if (url.startsWith("file:")) {
            html = true;
            mWebViewLoaded = false;
        }

        if (!mWebViewLoaded) {
            final String supportedFeatures = getMraidDeviceCapabilities();
            Log.debug("Capabilities: " + supportedFeatures);

            // Must be set before replaying didAppear. Otherwise didAppear would see an unloaded
            // view and queue itself again. As a result, adBecameVisible is evaluated before
            // adWasLoaded.
            mWebViewLoaded = true;

            if (mPendingDidAppearEvent) {
                didAppear();
            }

            mWebViewWrapper.evaluateJavascript("richie.sdk.adWasLoaded({supports:[" + supportedFeatures + "]})");
        }

        final Listener listener = mListener;
        if (listener != null) {
            listener.onWebViewLoaded(html);
        }
    }

    @Nullable
    private static String parseRichieModalBrowserScheme(String url) {
        final String prefix;
        final String protocol;

        if (url.startsWith("richie-modal-browser-https://")) {
            prefix = "richie-modal-browser-https://";
            protocol = "https";
        } else if (url.startsWith("richie-modal-browser-http://")) {
            prefix = "richie-modal-browser-http://";
            protocol = "http";
        } else if (url.startsWith("richie-modal-browser://")) {
            prefix = "richie-modal-browser://";
            protocol = "http";
        } else {
            prefix = null;
            protocol = null;
        }

        if (prefix != null) {
            return protocol + "://" + url.replace(prefix, "");
        }

        return null;
    }

    /**
     * Returning true stops the WebView from loading the URL. The order matters: modal-browser
     * links and mailto, tel, voicemail and sms are handled natively before the listener may claim
     * the URL. Only http and https then go to the system. Any other scheme returns false and the
     * WebView loads it.
     */
    private boolean shouldOverrideUrlLoading(View view, String url) {
        final String probableUrl = parseRichieModalBrowserScheme(url);

        if (probableUrl != null) {
            final Listener listener = mListener;
            if (listener != null) {
                listener.onLinkClicked(probableUrl);
            }

            // The listener is told first, then the processor opens the URL on behalf of this ad.
            mEventProcessor.postMraidOpenUrl(probableUrl, getAdIdentifier(), mContext);
            return true;
        }

        if (url.startsWith("mailto:")) {
            MraidSystemEvents.openUrl(url, null, view.getContext());
            return true;
        }

        if (url.startsWith("tel:") || url.startsWith("voicemail:")) {
            MraidSystemEvents.openPhoneDialer(url, view.getContext());
            return true;
        }

        if (url.startsWith("sms:")) {
            MraidSystemEvents.openUrl(url, null, view.getContext());
            return true;
        }

        final Listener listener = mListener;
        if (listener != null) {
            if (listener.contentInterceptedByClient(url)) {
                return true;
            }
        }

        if (url.startsWith("http:") || url.startsWith("https:")) {
            final Listener clickListener = mListener;
            if (clickListener != null) {
                clickListener.onLinkClicked(url);
            }

            // Opened outside the WebView, so the ad page itself stays loaded.
            MraidSystemEvents.openUrl(url, null, view.getContext());
            return true;
        }

        return false;
    }

    /**
     * Does nothing while already visible. Before the page has loaded, the event is deferred until
     * onPageFinished.
     */
    public void didAppear() {
        if (mVisible) {
            return;
        }

        if (!mWebViewLoaded) {
            Log.debug("Web view hasn't been loaded yet.");
            mPendingDidAppearEvent = true;
            return;
        }

        evaluateAdBecameVisible();
        mPendingDidAppearEvent = false;
        mVisible = true;
    }

    public void didDisappear() {
        // Cleared first, so a didAppear followed by didDisappear before load sends nothing at all.
        mPendingDidAppearEvent = false;

        if (!mVisible) {
            return;
        }

        // If a new page started while visible, mVisible stays true and no dismissal is sent.
        if (!mWebViewLoaded) {
            Log.debug("Web view hasn't been loaded yet.");
            return;
        }

        evaluateAdWasDismissed();
        mVisible = false;
    }

    @UiThread
    public void dispose() {
        // Cleared before teardown so callbacks fired while disposing reach no listener.
        mListener = null;
        mWebViewWrapper.dispose();
    }

    @Nullable
    public String getUrl() {
        return mUrl;
    }

    public WebView getWebView() {
        // NOTE: please make sure not to break encapsulation when calling this function
        return mWebViewWrapper.getView();
    }

    public WebViewWrapper getWebViewWrapper() {
        return mWebViewWrapper;
    }


    /**
     * Load loadable URL
     */
    public void load() {
        // setUrl only stores the URL. Nothing loads until this is called, and a null URL is only
        // logged.
        final String link = mUrl;
        if (link == null) {
            Log.warn("url is null");
            return;
        }

        mWebViewWrapper.loadUrl(link);
    }

    /**
     * Implements RichieMraidEventProcessor.CallbackHandler
     *
     * @param javascript Javascript to evaluate
     */
    @Override
    public void onCallback(String javascript) {
        mWebViewWrapper.evaluateJavascript(javascript);
    }

    /**
     * Implements RichieMraidEventProcessor.AppEvents
     *
     * @param event Mraid event
     */
    @Override
    public void onMraidAppEvent(MraidAppEvent event) {
        final Listener listener = mListener;
        if (listener != null) {
            listener.onMraidAppEvent(event);
        }
    }

    public void refresh() {
        mWebViewWrapper.refresh();
    }

    public void setDoubleTapListener(DoubleTapListener doubleTapListener) {
        mWebViewWrapper.setDoubleTapListener(doubleTapListener);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * @param url Url loadable (HTML content or link)
     */
    public void setUrl(String url) {
        mUrl = url;
    }

    @Override
    public boolean shouldSkipOpeningUrl(String url) {
        final Listener listener = mListener;
        // Without a listener, the processor always opens the URL itself.
        return (listener != null) && listener.contentInterceptedByClient(url);
    }
}
