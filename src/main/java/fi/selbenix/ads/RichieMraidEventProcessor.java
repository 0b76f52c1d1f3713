/*
 * Routes MRAID messages from ad content to native behaviour. handleEventMessage parses the
 * parameter JSON, adds the ad identifier, pulls out the optional payload object and dispatches on
 * the event name. From there a message can lead to analytics, app events posted to a listener,
 * reads and writes of a persisted key-value store, URL or video launches, or toasts. Requests that
 * need an answer get a JavaScript callback script through the CallbackHandler. All listeners are
 * optional setters, and each handler quietly skips work whose listener is unset. Handlers change
 * the shared parameters object before it reaches analytics.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import fi.selbenix.ads.interfaces.MraidAppEvent;
import fi.selbenix.common.CommonIntentLauncher;
import fi.selbenix.common.KeyValueStore;
import fi.selbenix.common.Log;

import org.json.JSONException;
import org.json.JSONObject;

class RichieMraidEventProcessor {

  private static final String DATA_KEY = "data";
  static final String DURATION_KEY = "duration";
  static final String IMPRESSION_KEY = "impression";
  static final String NOTIFICATION_TYPE_KEY = "notificationType";
  static final String PAYLOAD_KEY = "payload";
  static final String RICHIE_ANALYTICS_EVENT = "richie.analyticsevent";
  static final String RICHIE_OPEN_URL = "fi.selbenix.openUrlNotification";
  static final String SUBMIT_FORM_EVENT_KEY = "form";
  static final String TARGET_KEY = "target";
  static final String URL_KEY = "url";

  public interface AppEvents {
    /**
     * Notification for app specific MRAID events.
     *
     * @param event the event that is posted
     */
    void onMraidAppEvent(MraidAppEvent event);
  }

  public interface CallbackHandler {
    /**
     * Called with a script that answers a request from the MRAID side.
     *
     * @param script this script needs to be executed in the MRAID side
     */
    void onCallback(String script);
  }

  public interface UrlInterceptor {
    /**
     * Callback handler to determine whether the url should be opened by the SDK or not.
     *
     * @param url the url to be opened
     *
     * @return true if opening the url should be skipped, false if not.
     */
    boolean shouldSkipOpeningUrl(String url);
  }

  /**
   * The fields set through setters may be null at any time; every use checks for null first.
   */
  private AppEvents mAppEvents;
  private final AnalyticsMraidEventProcessor mAnalyticsMraidEventProcessor;
  private CallbackHandler mCallbackHandler;
  private final KeyValueStore mGlobalParametersStore;
  private final MraidNativeRequest mMraidNativeRequest;
  private OpenAdLinkDelegate mOpenAdLinkDelegate;
  private ToastPresenter mToastPresenter;
  private UrlInterceptor mUrlInterceptor;

  public RichieMraidEventProcessor(IAnalyticsLogger analyticsLogger, KeyValueStore globalParametersStore, MraidNativeRequest mraidNativeRequest) {
    // A null logger leaves analytics switched off, and every analytics path then returns without
    // doing anything.
    if (analyticsLogger != null) {
      mAnalyticsMraidEventProcessor = new AnalyticsMraidEventProcessor(analyticsLogger);
    } else {
      mAnalyticsMraidEventProcessor = null;
    }
    mGlobalParametersStore = globalParametersStore;
    mMraidNativeRequest = mraidNativeRequest;
  }

  private void handleAnalyticsEvent(JSONObject parameters) {
    try {
      // Leave other than default notificationType untouched.
      if (parameters.has(NOTIFICATION_TYPE_KEY) == false) {
        parameters.put(NOTIFICATION_TYPE_KEY, RICHIE_ANALYTICS_EVENT);
      }
      sendEventToAnalytics(parameters);
    } catch (Exception e) {
      Log.warn(e.toString());
    }
  }

  private void handleClose() {
    postAppEvent(MraidAppEvent.Close.INSTANCE);
  }

  private void handleEnableSwipingInContainer(boolean enabled) {
    postAppEvent(new MraidAppEvent.SetSwipingEnabled(enabled));
  }

  /**
   * Answers with a script that passes the request identifier and a JSON string. Example: key "k"
   * stored as "v" with requestIdentifier 7 gives richie.sdk.executeCallback(7,
   * "{\"value\":\"v\"}"). A missing payload, handler, key or identifier sends no callback at all,
   * so the MRAID side gets no reply.
   */
  private void handleGetGlobalPersistedParameter(JSONObject parameters, JSONObject payload) {
    if (payload == null || mCallbackHandler == null) {
      return;
    }
    final String key;
    final int requestIdentifier;
    try {
      key = payload.getString("key");
      requestIdentifier = parameters.getInt("requestIdentifier");
    } catch (JSONException e) {
      Log.error(e);
      return;
    }
    String value = mGlobalParametersStore.get(key);
    try {
      // A key with no stored value is sent as {"value":null} rather than being left out, so the
      // MRAID side can tell "unset" apart from a failure.
      value = new JSONObject().put("value", value != null ? value : JSONObject.NULL).toString();
    } catch (JSONException e) {
      Log.error(e);
      return;
    }
    // quote turns the JSON text into a JavaScript string literal, so the MRAID side receives a
    // string it must parse itself.
    String scriptToBeExecutedOnMraidSide = "richie.sdk.executeCallback(" + requestIdentifier + ", " + JSONObject.quote(value) + ")";
    mCallbackHandler.onCallback(scriptToBeExecutedOnMraidSide);
  }

  private void handleInsertNewsArticleAds(JSONObject payload) {
    if (payload != null) {
      MraidAppEvent.InsertNewsArticleAds event = new MraidAppEvent.InsertNewsArticleAds(payload);
      postAppEvent(event);
    } else {
      Log.warn("No payload received.");
    }
  }

  private void handleNativeRequest(JSONObject parameters, JSONObject payload) {
    if (payload == null || mCallbackHandler == null) {
      return;
    }
    final int requestIdentifier;
    try {
      requestIdentifier = parameters.getInt("requestIdentifier");
    } catch (JSONException e) {
      Log.error(e);
      return;
    }
    // The request identifier is captured so the result can be matched to its request whenever
    // MraidNativeRequest delivers it. Unlike the persisted-parameter reply, the result is inserted
    // unquoted, so it must already be a valid script expression.
    mMraidNativeRequest.handleNativeRequest(payload, result -> {
      String scriptToBeExecutedOnMraidSide = "richie.sdk.executeCallback(" + requestIdentifier + ", " + result + ")";
      mCallbackHandler.onCallback(scriptToBeExecutedOnMraidSide);
    });
  }

  /**
   * With no payload, nothing is opened and no analytics are sent. A missing url in the payload
   * throws, and the exception is logged.
   */
  private void handleOpenUrl(Context context, JSONObject parameters, JSONObject payload) {
    try {
      String url = "";
      String target = null;
      if (payload != null) {
        url = payload.getString(URL_KEY);
        if (payload.has(TARGET_KEY)) {
          target = payload.getString(TARGET_KEY);
        }
        // The interceptor is not consulted when the target is "browser". When it asks to skip, the
        // method returns before any analytics are sent.
        if (mUrlInterceptor != null && !"browser".equals(target) && mUrlInterceptor.shouldSkipOpeningUrl(url)) {
          return;
        }
      }
      // The notification type is always overwritten here, whatever the ad supplied, unlike
      // handleAnalyticsEvent.
      parameters.put(NOTIFICATION_TYPE_KEY, RICHIE_OPEN_URL);
      if (payload != null) {
        if (mOpenAdLinkDelegate == null) {
          sendOpenUrlAnalytics(parameters, url);
          MraidSystemEvents.openUrl(url, target, context);
        } else {
          // Every delegate outcome except Ignore records analytics. An action of any other type
          // does nothing and records nothing.
          OpenAdLinkDelegate.Action action = mOpenAdLinkDelegate.onOpenAdLink(url);
          if (action instanceof OpenAdLinkDelegate.Action.InAppBrowser) {
            Log.debug("Opening link in in-app browser: " + url);
            sendOpenUrlAnalytics(parameters, url);
            CommonIntentLauncher.openUrl(url, context);
          } else if (action instanceof OpenAdLinkDelegate.Action.ExternalBrowser) {
            Log.debug("Opening link in external browser: " + url);
            sendOpenUrlAnalytics(parameters, url);
            CommonIntentLauncher.openUrlInExternalBrowser(url, context);
          } else if (action instanceof OpenAdLinkDelegate.Action.HandledByHost) {
            Log.debug("Letting host handle link: " + url);
            sendOpenUrlAnalytics(parameters, url);
          } else if (action instanceof OpenAdLinkDelegate.Action.Ignore) {
            Log.debug("Link ignored by host: " + url);
          }
        }
      }
    } catch (Exception e) {
      Log.error(e.toString());
    }
  }

  private void handlePlaceNewsArticleAd(JSONObject payload) {
    if (payload != null) {
      MraidAppEvent.PlaceNewsArticleAd event = new MraidAppEvent.PlaceNewsArticleAd(payload);
      postAppEvent(event);
    } else {
      Log.warn("No payload received.");
    }
  }

  private void handlePlayVideo(Context context, JSONObject parameters, JSONObject payload) {
    try {
      // Analytics are sent before the payload check, so a playVideo event is recorded even when
      // there is nothing to play.
      parameters.put(NOTIFICATION_TYPE_KEY, "playvideo");
      sendEventToAnalytics(parameters);
      if (payload != null) {
        MraidSystemEvents.playVideo(payload.getString(DATA_KEY), context);
      }
    } catch (Exception e) {
      Log.error(e.toString());
    }
  }

  private void handleSetConsent(String consent) {
    postAppEvent(new MraidAppEvent.SetConsent(consent));
  }

  private void handleSetGlobalPersistedParameter(JSONObject payload) {
    if (payload == null) {
      return;
    }
    try {
      String key = payload.getString("key");

      // isNull is true both for an explicit null and for a missing value, and either one clears
      // the key.
      if (payload.isNull("value")) {
        mGlobalParametersStore.set(key, null);
        return;
      }

      String value = payload.getString("value");

      // max-age is read as a double and passed on as the expiration. Without it the value is
      // stored through the overload that takes no expiration.
      if (payload.has("max-age")) {
        double expiration = payload.getDouble("max-age");
        mGlobalParametersStore.set(key, value, expiration);
      } else {
        mGlobalParametersStore.set(key, value);
      }
    } catch (JSONException e) {
      Log.error(e);
    }
  }

  private void handleSignIn() {
    postAppEvent(MraidAppEvent.OpenSignIn.INSTANCE);
  }

  private void handleSubmitForm(JSONObject parameters) {
    try {
      parameters.put(NOTIFICATION_TYPE_KEY, SUBMIT_FORM_EVENT_KEY);
      sendEventToAnalytics(parameters);
    } catch (Exception e) {
      Log.warn(e.toString());
    }
  }

  /**
   * A null payload or a missing text ends in the catch and is only logged. Empty text or an unset
   * presenter shows nothing.
   */
  private void handleToast(JSONObject payload) {
    try {
      String text = payload.getString("text");
      if (!TextUtils.isEmpty(text) && mToastPresenter != null) {
        mToastPresenter.showToast(text);
      }
    } catch (Exception e) {
      Log.error(e);
    }
  }

  /**
   * Events are dropped when no AppEvents listener is set.
   */
  private void postAppEvent(MraidAppEvent event) {
    if (mAppEvents != null) {
      mAppEvents.onMraidAppEvent(event);
    }
  }

  private void sendEventToAnalytics(JSONObject parameters) {
    if (mAnalyticsMraidEventProcessor == null) {
      return;
    }
    mAnalyticsMraidEventProcessor.processAnalyticsEvent(parameters);
  }

  /**
   * Adds the resolved url to the parameters, so analytics see the url actually opened.
   */
  private void sendOpenUrlAnalytics(JSONObject parameters, String url) throws JSONException {
    parameters.put(URL_KEY, url);
    sendEventToAnalytics(parameters);
  }

  /**
   * Any parse failure, including a payload that is not a JSON object, stops processing. Event
   * names not listed are ignored. serializedCallback is only logged, and callbacks go through the
   * CallbackHandler instead.
   */
  public void handleEventMessage(String event, String parameters, String serializedCallback, String adIdentifier, Context context) {
    Log.debug("Base: " + event);
    Log.debug("Parameters: " + parameters);
    Log.debug("Callback: " + serializedCallback);

    final JSONObject parametersObject;
    final JSONObject payload;
    try {
      parametersObject = new JSONObject(parameters);
      // The identifier overwrites any adIdentifier already in the incoming JSON.
      if (adIdentifier != null) {
        parametersObject.put("adIdentifier", adIdentifier);
      }
      payload = parametersObject.has(PAYLOAD_KEY) ? parametersObject.getJSONObject(PAYLOAD_KEY) : null;
    } catch (Exception e) {
      Log.error(e.toString());
      return;
    }

    switch (event) {
      case "richie.close":
        handleClose();
        break;
      case "richie.analyticsevent":
        handleAnalyticsEvent(parametersObject);
        break;
      case "richie.getGlobalPersistedParameter":
        handleGetGlobalPersistedParameter(parametersObject, payload);
        break;
      case "richie.nativeRequest":
        handleNativeRequest(parametersObject, payload);
        break;
      case "richie.placeNewsArticleAd":
        handlePlaceNewsArticleAd(payload);
        break;
      case "richie.insertNewsArticleAds":
        handleInsertNewsArticleAds(payload);
        break;
      case "richie.setGlobalPersistedParameter":
        handleSetGlobalPersistedParameter(payload);
        break;
      case "richie.setConsent":
        // The consent is passed on as the whole payload serialised back to a JSON string.
        if (payload == null) {
          Log.warn("No payload received.");
          break;
        }
        handleSetConsent(payload.toString());
        break;
      case "richie.openSignIn":
        handleSignIn();
        break;
      case "richie.submitForm":
        handleSubmitForm(parametersObject);
        break;
      case "richie.showToast":
        handleToast(payload);
        break;
      case "richie.enableSwipingInContainer":
        handleEnableSwipingInContainer(true);
        break;
      case "richie.disableSwipingInContainer":
        handleEnableSwipingInContainer(false);
        break;
      case "mraid.open":
        handleOpenUrl(context, parametersObject, payload);
        break;
      case "mraid.playVideo":
        handlePlayVideo(context, parametersObject, payload);
        break;
    }

  }

  /**
   * Handle an mraid.open event for the given url as if it came from the MRAID side.
   *
   * @param url url to open
   * @param adIdentifier identifier of the ad, may be null
   */
  public void postMraidOpenUrl(String url, String adIdentifier, Context context) {
    // quote escapes the url, so a url such as a"b becomes "a\"b" and the built text stays valid
    // JSON.
    String json = "{" +
        "\"payload\":{" + "\"url\":" + JSONObject.quote(url) +
        "}" +
        "}";
    // The message goes through the same path as a real mraid.open, so it is subject to the same
    // interception, delegate and analytics.
    handleEventMessage("mraid.open", json, "", adIdentifier, context);
  }

  /**
   * Pass a "native page change" event to analytics.
   *
   * @param pageIndex index of the page that was swiped in.
   * @param adIdentifier identifier of the ad whose page changed.
   */
  public void postNativePageChange(int pageIndex, String adIdentifier) {
    // Page changes are only reported when analytics were enabled at construction.
    if (mAnalyticsMraidEventProcessor != null) {
      mAnalyticsMraidEventProcessor.processNativePageChangeEvent(pageIndex, adIdentifier);
    }
  }

  public void setAppEvents(AppEvents appEvents) {
    this.mAppEvents = appEvents;
  }

  public void setCallbackHandler(CallbackHandler callbackHandler) {
    this.mCallbackHandler = callbackHandler;
  }

  public void setOpenAdLinkDelegate(OpenAdLinkDelegate openAdLinkDelegate) {
    this.mOpenAdLinkDelegate = openAdLinkDelegate;
  }

  public void setToastPresenter(ToastPresenter toastPresenter) {
    this.mToastPresenter = toastPresenter;
  }

  public void setUrlInterceptor(UrlInterceptor urlInterceptor) {
    this.mUrlInterceptor = urlInterceptor;
  }

  /**
   * Shows each message as a long-duration Android toast, using the context given at construction.
   */
  public static class ToastPresenter {

    private final Context context;

    public ToastPresenter(Context context) {
      this.context = context;
    }

    public void showToast(String message) {
      Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
  }
}
