/*
 * Makes sure a push token is stored under "push_instance_token" before launch goes on, and reports
 * this through a Single. ensureFirebaseId either succeeds at once from a stored token or asks
 * FirebaseTokenUpdater for one. While that fetch runs, the preference listener and a delayed
 * timeout race to finish the same subject. The field firebaseIdSubject is shared between
 * ensureFirebaseId and onSharedPreferenceChanged, and whichever path ends the subject also
 * unregisters the listener.
 */
package fi.selbenix.maggio.library.notifications

import android.content.SharedPreferences
import androidx.core.content.edit
import fi.selbenix.common.Log
import fi.selbenix.common.rx.isCompleted
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.AppLaunchLogForwarder
import fi.selbenix.maggio.library.LaunchCompletedSteps
import fi.selbenix.maggio.library.LaunchError
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

class FirebaseTokenUpdateListener(
    private val sharedPreferences: SharedPreferences,
    private val launchLogListener: AppLaunchLogForwarder
) : SharedPreferences.OnSharedPreferenceChangeListener {

    private val tokenUpdater = FirebaseTokenUpdater()
    /**
     * Latest subject handed out by ensureFirebaseId; each call replaces it, so a preference change
     * only completes the most recent one.
     */
    private var firebaseIdSubject: SingleSubject<Unit>? = null

    private fun hasToken(): Boolean {
        return sharedPreferences.contains("push_instance_token")
    }

    // Fails the subject if no token has arrived within 15 seconds.
    private fun timeoutFetchAfterTimeout(subject: SingleSubject<Unit>) {
        AndroidVersionUtils.currentLooperHandler().postDelayed(
            {
                if (!subject.isCompleted()) {
                    Log.error("Could not get Firebase id")
                    sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
                    subject.onError(Exception(LaunchError.FIREBASE_ID_TIMEOUT.code))
                }
            },
            15000L
        )
    }

    fun ensureFirebaseId(): Single<Unit> {
        val subject = SingleSubject.create<Unit>()
        firebaseIdSubject = subject

        // Registering before the hasToken check lets a token written by another path during the
        // fetch still complete the subject.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this)
        if (hasToken()) {
            launchLogListener.onStepCompleted(LaunchCompletedSteps.ENSURE_FIREBASE_ID.value)
            subject.onSuccess(Unit)
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        } else {
            tokenUpdater.updateToken(
                { token ->
                    if (token != null && !hasToken() && !subject.isCompleted()) {
                        sharedPreferences.unregisterOnSharedPreferenceChangeListener(
                            this
                        )
                        // Unregistering first keeps this write from re-entering
                        // onSharedPreferenceChanged.
                        sharedPreferences.edit { putString("push_instance_token", token) }
                        launchLogListener.onStepCompleted(LaunchCompletedSteps.ENSURE_FIREBASE_ID.value)
                        if (!subject.isCompleted()) {
                            subject.onSuccess(Unit)
                        }
                    } else if (token == null && !subject.isCompleted()) {
                        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
                        subject.onError(Exception(LaunchError.FIREBASE_ID_NULL.code))
                    }
                },
                {
                    sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
                    // The timeout may have failed the subject already.
                    if (!subject.isCompleted()) {
                        subject.onError(Exception("${LaunchError.FIREBASE_ID_RETRIEVING.code} ${it.message}"))
                    }
                }
            )
            timeoutFetchAfterTimeout(subject)
        }
        // Errors are swallowed so that the launch continues without a token.
        return subject.onErrorReturn { Unit }
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        if (key == "push_instance_token") {
            // Only a non-null, non-empty value counts. An empty string leaves the listener
            // registered and the subject pending until the timeout.
            if (preferences?.getString("push_instance_token", null).isNullOrEmpty().not()) {
                firebaseIdSubject?.apply {
                    if (!isCompleted()) {
                        onSuccess(Unit)
                    }
                }
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
            }
        }
    }
}
