package fi.selbenix.maggio.library.ui.alerts

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import fi.selbenix.maggio.library.LaunchError
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R
import kotlinx.coroutines.CoroutineScope

/**
 * Alerts of the library screen. The app config alert tells that no app config is held, so the
 * library has nothing to show; it is shown once per presenter.
 */
class StandaloneAlertPresenter(
    private val activity: Activity,
    @Suppress("unused") private val scope: CoroutineScope,
) {
    private var appConfigAlert: AlertDialog? = null

    fun showAppConfigAlertIfNeeded(userProfile: UserProfile) {
        if (userProfile.appConfig != null || appConfigAlert != null || activity.isFinishing) return
        appConfigAlert = AlertDialog.Builder(activity)
            .setMessage(activity.getString(R.string.ui_error_loading_app_data, LaunchError.APP_CONFIG.code))
            .setPositiveButton(R.string.ui_neutral_button_title, null)
            .show()
    }
}
