// Stand-in for the optional Sourcepoint module, which wraps that outside consent management
// platform and is not in this tree. CmpSetup creates it by reflection (the resource m_external_cmp
// names it) from the app config's privacy_policy_config, whose "keys" are the consent keys (token
// groups) asked for; its id is what the app config's external_cmp names. It asks in a plain dialog
// to accept or reject all of the keys, on the first start and from Settings, keeps the answer in
// the preferences it is given and tells its listeners. It makes no IAB TCF or GPP strings; the US
// privacy string says whether the user opted out ("1YYN") or not ("1YNN").
package fi.selbenix.sourcepoint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import fi.selbenix.common.playservices.AppSetInfo;
import fi.selbenix.common.privacypolicy.CmpPresentationHelper;
import fi.selbenix.common.privacypolicy.ExternalCmp;
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener;
import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SourcepointCmp implements ExternalCmp, PrivacyPolicyPresenterInterface {
    private static final String KEY_ACCEPTED = "sourcepoint_consent_accepted";

    private final List<String> keys = new ArrayList<>();
    private final SharedPreferences preferences;
    private final List<PrivacyPolicyConsentListener> listeners = new ArrayList<>();
    @Nullable
    private Activity activity;
    @Nullable
    private AlertDialog dialog;

    public SourcepointCmp(String jsonConfig, Context context, SharedPreferences preferences, AppSetInfo appSetInfo) throws JSONException {
        JSONArray keys = new JSONObject(jsonConfig).optJSONArray("keys");
        for (int i = 0; keys != null && i < keys.length(); i++) {
            this.keys.add(keys.getString(i));
        }
        this.preferences = preferences;
    }

    @NonNull
    @Override
    public String getId() {
        return "sourcepoint";
    }

    @Override
    public void configure(@NonNull Activity activity, @NonNull CmpPresentationHelper helper, @NonNull Function0<Unit> appLifecycleSafe) {
        this.activity = activity;
    }

    @Override
    public void addListener(@NonNull PrivacyPolicyConsentListener listener) {
        listeners.add(listener);
    }

    @Nullable
    @Override
    public String getAnalyticsPrivacyPolicyConsentString() {
        return getUsString();
    }

    @Override
    public boolean hasPrivacyConsentForKey(@NonNull String key) {
        return getAcceptedKeys().contains(key);
    }

    /** All the keys until the user rejects them. */
    @NonNull
    @Override
    public List<String> getAcceptedKeys() {
        return preferences.getBoolean(KEY_ACCEPTED, true) ? keys : Collections.emptyList();
    }

    @Nullable
    @Override
    public String getIabString() {
        return null;
    }

    @Nullable
    @Override
    public String getGppString() {
        return null;
    }

    @Nullable
    @Override
    public String getGppSid() {
        return null;
    }

    @Nullable
    @Override
    public String getUsString() {
        if (!preferences.contains(KEY_ACCEPTED)) {
            return null;
        }
        return preferences.getBoolean(KEY_ACCEPTED, false) ? "1YNN" : "1YYN";
    }

    @Override
    public void loginStateChanged() {
    }

    /** Asks until the user has answered once; [completion] runs after the answer. */
    @Override
    public void showIfNeeded(@NonNull Function0<Unit> completion) {
        if (preferences.contains(KEY_ACCEPTED)) {
            completion.invoke();
        } else {
            showDialog(completion);
        }
    }

    @Override
    public void show() {
        showDialog(null);
    }

    private void showDialog(@Nullable Function0<Unit> completion) {
        if (activity == null || activity.isFinishing() || (dialog != null && dialog.isShowing())) {
            return;
        }
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Privacy")
                .setMessage("May your data be used for " + TextUtils.join(", ", keys) + "?")
                .setCancelable(false)
                .setPositiveButton("Accept", (d, which) -> answer(true, completion))
                .setNegativeButton("Reject", (d, which) -> answer(false, completion))
                .show();
    }

    private void answer(boolean accepted, @Nullable Function0<Unit> completion) {
        preferences.edit().putBoolean(KEY_ACCEPTED, accepted).apply();
        for (PrivacyPolicyConsentListener listener : listeners) {
            listener.onPrivacyPolicyChanged("", getUsString(), getAcceptedKeys());
        }
        if (completion != null) {
            completion.invoke();
        }
    }
}
