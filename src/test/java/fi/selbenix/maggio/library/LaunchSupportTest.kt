package fi.selbenix.maggio.library

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.Assertions
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.StringProvider
import java.util.Base64
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LaunchSupportTest {
    private val application: Application = RuntimeEnvironment.getApplication()
    private val preferences = application.getSharedPreferences("test", Context.MODE_PRIVATE)

    /**
     * Builds a three-part token whose URL-safe Base64 payload holds only an exp claim in epoch
     * seconds, so the tests vary nothing but the expiry.
     */
    private fun jwt(expirySeconds: Long): String {
        val payload = Base64.getUrlEncoder().encodeToString("""{"exp":$expirySeconds}""".toByteArray())
        return "e30.$payload.signature"
    }

    @Test
    fun stepsReplayTheLatestAndTheLastStepFillsTheBar() {
        val forwarder = AppLaunchLogForwarder()
        forwarder.onStepCompleted(LaunchCompletedSteps.SYNC_APP_CONFIG.value)
        forwarder.onStepCompleted(LaunchCompletedSteps.INIT_APP.value)
        // The steps stream replays just the latest value, so after two steps a new subscriber sees
        // only INIT_APP's.
        forwarder.steps.test().assertValue(LaunchCompletedSteps.INIT_APP.value)
        // Step values run from 1 to the number of entries in declaration order, so the last step's
        // value equals the step count.
        assertEquals((1..LaunchCompletedSteps.entries.size).toList(), LaunchCompletedSteps.entries.map { it.value })
    }

    @Test
    fun trackerSeesOnlyLiveInstancesOfItsClass() {
        val tracker = ActivityLifecycleTracker(Activity::class.java, application)
        assertFalse(tracker.isActive())
        val controller = Robolectric.buildActivity(Activity::class.java).create()
        // create() alone makes the tracker active, and finish() alone makes it inactive again,
        // with no destroy.
        assertTrue(tracker.isActive())
        controller.get().finish()
        assertFalse(tracker.isActive())
    }

    @Test
    fun aValidDebugJwtTurnsDebugModeOnUntilItExpires() {
        val now = System.currentTimeMillis() / 1000
        // Three cases: no extra, a token that expired 60 s ago, and one that expires 60 s from
        // now. Only the last counts as received.
        assertFalse(DebugMode.didReceiveJwt(preferences, Intent()))
        assertFalse(DebugMode.didReceiveJwt(preferences, Intent().putExtra("debug-jwt", jwt(now - 60))))
        assertTrue(DebugMode.didReceiveJwt(preferences, Intent().putExtra("debug-jwt", jwt(now + 60))))
        DebugMode.setDebugModeIfNeeded(application, preferences)
        assertTrue(DebugMode.isEnabled)
        LibraryDeployment.setAssertDebugMode()
        // With debug mode on, a failed check throws AssertionError; it is caught so that the
        // callback can be set to a no-op before the check.
        val failure = runCatching { Assertions.assertTrue(false) }.exceptionOrNull()
        Assertions.setAssertionCallback {}
        assertTrue(failure is AssertionError)

        // A stored token that expired one second ago turns debug mode off and is removed from the
        // preferences.
        preferences.edit().putString("debug-mode-jwt", jwt(now - 1)).commit()
        DebugMode.setDebugModeIfNeeded(application, preferences)
        assertFalse(DebugMode.isEnabled)
        assertFalse(preferences.contains("debug-mode-jwt"))
        assertEquals("", LibraryDeployment.getSentryId(application))
    }

    @Test
    fun stringsFollowThePreferredLocale() {
        val finnish = StringProvider(application, Locale("fi", "FI"))
        assertEquals(Locale("fi", "FI"), finnish.getLocale())
        // The Finnish resources give "Peru" for cancel, and a null locale falls back to the
        // default one.
        assertEquals("Peru", finnish.getString(android.R.string.cancel))
        assertEquals(Locale.getDefault(), StringProvider(application, null).getLocale())
    }

    @Test
    fun toastsShowOnlyInTheForeground() {
        val lifecycle = ApplicationLifecycle(null, false)
        val poster = ForegroundToastPoster(application, lifecycle)
        // Until ON_RESUME reaches the lifecycle, a posted toast never shows, even after the main
        // looper runs.
        poster.post("hidden", Toast.LENGTH_SHORT)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowToast.getLatestToast())
        lifecycle.onStateChanged(ProcessLifecycleOwner.get(), Lifecycle.Event.ON_RESUME)
        poster.post("shown", Toast.LENGTH_SHORT)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("shown", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aRestoredActivityInAFreshProcessGoesToTheLaunchScreen() {
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        // Null saved state starts nothing. Any non-null Bundle, even an empty one, counts as a
        // restore and starts LaunchActivity without the launcher category.
        activity.startLaunchActivityIfNeeded(null)
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.startLaunchActivityIfNeeded(Bundle())
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("fi.selbenix.maggio.library.ui.LaunchActivity", started.component?.className)
        assertFalse(started.hasCategory(Intent.CATEGORY_LAUNCHER))
    }
}
