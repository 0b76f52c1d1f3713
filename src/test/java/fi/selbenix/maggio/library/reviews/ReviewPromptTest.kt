/*
 * Checks that ReviewPromptManager shows its dialog only once its tracker has counted enough read
 * issues. One read leaves no dialog, and a second read brings up a showing dialog on the given
 * activity.
 */
package fi.selbenix.maggio.library.reviews

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.AppDebugInfoProvider
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ReviewPromptTest {
    @Test
    fun promptsOnceTheConfiguredNumberOfIssuesIsRead() {
        val application = RuntimeEnvironment.getApplication()
        val config = ReviewPromptConfig(30, 2, ReviewPromptAppLaunchesConfig(5, 14), ReviewPromptTextConfig("Enjoying {{appname}}?", "Rate the app.", "Rate", "Later"))
        val info = AppDebugInfoProvider({ application }, "agent", "install", UserProfile.newInstance(application))
        val manager = ReviewPromptManager(config, application.getSharedPreferences("review", Context.MODE_PRIVATE), info)
        // setup() takes the activity through create, start and resume, so a dialog can be shown on
        // it.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

        manager.tracker.onIssueRead()
        manager.opportunityToDisplayPrompt(activity)
        // No dialog has been created in this test yet, so the latest one is null after a single
        // read issue.
        assertNull(ShadowDialog.getLatestDialog())

        manager.tracker.onIssueRead()
        manager.opportunityToDisplayPrompt(activity)
        // The second read reaches the count, so this opportunity shows the prompt.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
