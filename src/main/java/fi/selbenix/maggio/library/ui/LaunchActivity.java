/*
 * Shows a splash screen while the app initialises, then hands off to the library activity once the
 * shared standalone state reports Ok. onCreate sets the locale and picks a custom or default
 * layout. It can stop early: a launcher relaunch of an already running task finishes at once, and
 * a received JWT or a missing SD card shows a dialog instead of launching. Otherwise it subscribes
 * to launch progress and to app state. startLibraryActivity() is called from several places and
 * guards itself with flags, so the hand-off happens at most once and never while an external-URL
 * login is pending.
 */
package fi.selbenix.maggio.library.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.os.LocaleListCompat;

import com.jakewharton.processphoenix.ProcessPhoenix;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.library.AppLaunchLogForwarder;
import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.AppUtils;
import fi.selbenix.maggio.library.DebugMode;
import fi.selbenix.maggio.library.LaunchCompletedSteps;
import fi.selbenix.maggio.library.LaunchError;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.StandaloneState;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.login.authentication.ExternalUrlLoginHandler;
import fi.selbenix.maggio.library.standalone.R;
import io.reactivex.disposables.CompositeDisposable;

import java.util.Locale;

@SuppressLint("CustomSplashScreen")
public class LaunchActivity extends AppCompatActivity {

    @NonNull
    private final StandaloneState mStandaloneState = Provider.INSTANCE.getStatic().getStandaloneState();

    @NonNull
    private final UserProfile mUserProfile = Provider.INSTANCE.getStatic().getUserProfile();

    @NonNull
    private final AppLaunchLogForwarder mAppLaunchLogForwarder = Provider.INSTANCE.getStatic().getAppLaunchLogForwarder();

    /**
     * Holds the progress and state subscriptions; it is disposed at hand-off and again in
     * onDestroy.
     */
    @NonNull
    private final CompositeDisposable mDisposeBag = new CompositeDisposable();

    @Nullable
    private TextView mConnectionErrorLabel;

    @Nullable
    private ProgressBar mLaunchProgressBar;

    /**
     * Together with the app state these flags gate startLibraryActivity(). The started flag stops
     * a second launch, shouldNotStartApp is set while a JWT or SD-card dialog owns the screen, and
     * waitForLogin is set while a login intent is pending.
     */
    private boolean mLibraryActivityStarted = false;
    private boolean mShouldNotStartApp = false;
    private boolean mWaitForLogin = false;

    @Nullable
    private ExternalUrlLoginHandler mExternalUrlLoginHandler;

    @SuppressLint("DiscouragedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // In the restart process no UI is built, and startLibraryActivity() also returns early
        // there.
        if (ProcessPhoenix.isPhoenixProcess(this)) {
            // Nothing to do in the restart process.
            return;
        }

        setAppLocale();

        // getIdentifier returns 0 when no drawable with that name exists, which selects the
        // default layout.
        int splashDrawableResourceId = getResources().getIdentifier("m_splash_screen_logo", "drawable", getPackageName());

        if (splashDrawableResourceId != 0) {
            setContentView(R.layout.m_custom_activity_launch);
            AppCompatImageView splashLogoImageView = findViewById(R.id.m_splash_logo_image_view);
            View splashBackgoundView = findViewById(R.id.m_splash_background_view);

            // Background color of the splash screen can be provided as an Android
            // resource named "m_splash_screen_background_color".
            int backgroundColorResourceId = getResources().getIdentifier("m_splash_screen_background_color", "color", getPackageName());
            if (backgroundColorResourceId != 0) {
                splashBackgoundView.setBackgroundColor(ContextCompat.getColor(this, backgroundColorResourceId));
            }

            Drawable splashDrawable = ContextCompat.getDrawable(this, splashDrawableResourceId);

            splashLogoImageView.setImageDrawable(splashDrawable);
        } else {
            setContentView(R.layout.m_activity_launch);
        }

        if (shouldPreventLibraryActivityStart()) {
            finish();
            return;
        }

        mConnectionErrorLabel = findViewById(R.id.launch_activity_connection_error);

        mLaunchProgressBar = findViewById(R.id.launch_activity_progress_bar);
        // The maximum is the number of launch steps, so each emitted step index maps to one unit
        // of progress.
        mLaunchProgressBar.setMax(LaunchCompletedSteps.getEntries().size());
        mDisposeBag.add(mAppLaunchLogForwarder.getSteps().subscribe(this::onStepCompleted));

        hideActionBar();

        // When the external login completes, the wait flag is cleared and the hand-off is retried;
        // the other guards still apply.
        mExternalUrlLoginHandler = new ExternalUrlLoginHandler(mUserProfile, (ignore) -> {
            mWaitForLogin = false;
            this.startLibraryActivity();
            Log.info("start from external login");
            return null;
        });

        // Both early returns skip the state subscription and the launch; the dialogs then either
        // restart the app or move storage to internal.
        if (DebugMode.didReceiveJwt(AndroidVersionUtils.legacyPreferences(this), getIntent())) {
            mShouldNotStartApp = true;
            showJwtReceivedAlert(this);
            return;
        }

        if (mStandaloneState.getState().getValue() instanceof AppState.SdCardMissing) {
            mShouldNotStartApp = true;
            showStorageLocationChangeAlert(mUserProfile, this);
            return;
        }

        mDisposeBag.add(mStandaloneState.getState().subscribe(this::onAppStateChanged));
        // The login intent is checked before the first attempt, so an incoming login link holds
        // the hand-off until the handler's callback runs.
        mWaitForLogin = mExternalUrlLoginHandler.checkLoginIntent(getIntent());
        startLibraryActivity();
    }

    @Override
    public void onDestroy() {
        mDisposeBag.dispose();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Retried on every resume so that a state already Ok can still launch; an instance that is
        // finishing, such as the relaunch case in onCreate, is skipped.
        if (!isFinishing()) {
            startLibraryActivity();
        }
    }

    private void hideActionBar() {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.hide();
        }
    }

    private void onStepCompleted(int step) {
        Assertions.assertTrue(mLaunchProgressBar != null);
        runOnUiThread(() -> {
            // Progress only moves forward: with progress at 3, a late step 2 is ignored.
            // runOnUiThread keeps the view update on the main thread, whatever thread emits the
            // step.
            if (mLaunchProgressBar.getProgress() < step) {
                mLaunchProgressBar.setProgress(step, true);
            }
        });
    }

    /**
     * Set the app language.
     */
    private static void setAppLocale() {
        // If no language code is configured, the language provided by the system is used.

        final String DEFAULT_LANGUAGE_CODE = "fi-FI";

        String languageCode = DEFAULT_LANGUAGE_CODE;

        if (!TextUtils.isEmpty(languageCode)) {
            LocaleListCompat requestedLocales = AppCompatDelegate.getApplicationLocales();

            // The locale is applied only when it differs. A single requested locale whose tag
            // already equals the code, for example fi-FI, returns early instead of being set again
            // on each launch.
            if (requestedLocales.size() == 1) {
                Locale locale = requestedLocales.get(0);
                if (locale != null && locale.toLanguageTag().equals(languageCode)) {
                    Log.debug("App locale has been set.");
                    return;
                }
            }

            Log.debug("Setting app locale to '" + languageCode + "'.");
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(languageCode));
        } else {
            Log.warn("App locale has not been set in the package config!");
        }
    }

    public static void setStorageLocationToInternal(@NonNull UserProfile userProfile, Activity activity) {
        SettingsPageInteractor.setStorageLocation(userProfile, StorageOption.INTERNAL, activity);
    }

    private boolean shouldPreventLibraryActivityStart() {
        // Only applies when this activity was started on top of an existing task rather than as
        // its root.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String intentAction = intent.getAction();

            // A launcher start of a task that is already running is not forwarded.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction)) {
                return true;
            }
        }
        return false;
    }

    private void showJwtReceivedAlert(@NonNull Activity activity) {
        // Confirming and cancelling both restart the app, so the dialog cannot be dismissed
        // without a restart.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity)
                .setMessage(getString(R.string.ui_jwt_received_alert_message))
                .setPositiveButton(getString(R.string.ui_jwt_received_alert_button), (dialog, which) -> AppUtils.INSTANCE.restartApp(activity))
                .setOnCancelListener(dialog -> AppUtils.INSTANCE.restartApp(activity));
        alertBuilder.create().show();
    }

    private void startLibraryActivity() {
        // Proceeds only when no login is pending, no launch has happened yet, no blocking dialog
        // is shown, and the current state value is Ok.
        if (mWaitForLogin || mLibraryActivityStarted || mShouldNotStartApp || (!(mStandaloneState.getState().getValue() instanceof AppState.Ok))) {
            return;
        }

        if (ProcessPhoenix.isPhoenixProcess(this)) {
            return;
        }
        // The flag is set and the subscriptions are disposed before starting, so later state
        // emissions or onResume calls cannot launch a second library activity.
        mLibraryActivityStarted = true;
        mDisposeBag.dispose();

        // Builds the library intent from the intent this activity received and from the user
        // profile's app config.
        Intent libraryIntent = LaunchIntentHandlerKt.intentWithExtras(this, getIntent(), mUserProfile.getAppConfig());
        startActivity(libraryIntent);
        finish();
    }

    public void onAppStateChanged(@NonNull AppState appState) {
        // Ok attempts the hand-off and RecoverableError shows its code in the error label. Any
        // other state is only logged, which leaves the splash on screen.
        if (appState instanceof AppState.Ok) {
            onAppReadyToLaunch();
        } else if (appState instanceof AppState.RecoverableError) {
            AppState.RecoverableError error = (AppState.RecoverableError)appState;
            onAppInitializationFailed(error.getErrorCode());
        } else {
            Log.debug("Ignoring state: " + appState);
        }
    }

    public void onAppInitializationFailed(@Nullable String errorCode) {
        Assertions.assertTrue(mConnectionErrorLabel != null);
        // A null code falls back to the unknown launch error's code, so the message always
        // contains a code.
        String actualErrorCode = errorCode == null ? LaunchError.UNKNOWN.getCode() : errorCode;
        mConnectionErrorLabel.setText(getString(R.string.ui_error_loading_app_data, actualErrorCode));
    }

    public void onAppReadyToLaunch() {
        // The login intent is checked again on every Ok, so a pending login still holds the
        // hand-off.
        mWaitForLogin = mExternalUrlLoginHandler.checkLoginIntent(getIntent());
        startLibraryActivity();
    }

    private void showStorageLocationChangeAlert(@NonNull UserProfile userProfile, @NonNull Activity activity) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        alert.setTitle(this.getString(R.string.ui_data_storage_missing_sd_alert_title));
        alert.setMessage(this.getString(R.string.ui_data_storage_missing_sd_alert_message));

        // Confirming and cancelling both switch storage to internal; no choice keeps the missing
        // SD card.
        alert.setPositiveButton(this.getString(R.string.ui_neutral_button_title), (dialog, which) -> setStorageLocationToInternal(userProfile, activity));
        alert.setOnCancelListener(dialog -> setStorageLocationToInternal(userProfile, activity));

        alert.create().show();
    }
}
