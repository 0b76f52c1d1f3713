/*
 * Reduces the app-wide activity lifecycle callbacks to one abstract hook, onActivityDestroyed(),
 * which fires only for the activity given to the constructor. Listening begins in the constructor.
 * It lasts until stopListeningForActivityLifecycleCallbacks is called, and until then the
 * application holds this notifier and, through it, the activity.
 */
package fi.selbenix.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Tells when the given activity is destroyed, until stopListeningForActivityLifecycleCallbacks.
 */
abstract class ActivityLifecycleNotifier implements Application.ActivityLifecycleCallbacks {

    private final Activity mActivity;

    ActivityLifecycleNotifier(@NonNull Activity activity) {
        mActivity = activity;
        // Registering on the Application delivers callbacks for every activity of the app, which
        // is why onActivityDestroyed(Activity) filters them.
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    public abstract void onActivityDestroyed();

    public void stopListeningForActivityLifecycleCallbacks() {
        mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // This is a reference comparison, so the destruction of any other activity is ignored,
        // even another instance of the same class.
        if (activity == mActivity) {
            onActivityDestroyed();
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }
}
