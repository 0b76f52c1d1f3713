/*
 * Turns actions on the settings page into navigation, system intents, cache work and account
 * operations. Most methods pass the action to one collaborator: the navigation coordinator for
 * in-app screens, the activity for system intents, the news cache, the purchase restorer or the
 * debug info sender. Some of them also record an analytics event. Changing the storage location
 * first shows a confirmation dialog. Its positive button calls the static companion routine, which
 * saves the new option, deletes every storage directory and restarts the app.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Base64
import androidx.appcompat.app.AlertDialog
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.maggio.library.AppUtils
import fi.selbenix.maggio.library.DataStorage
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.operations.IapRestorer
import fi.selbenix.maggio.library.event.onSettingsExternalLinkTapped
import fi.selbenix.maggio.library.news.SelectionItemAction
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.DebugInfoSender
import fi.selbenix.maggio.library.util.IUniversalLinkOpener

class SettingsPageInteractor(
    private val activity: Activity,
    private val settingsNewsCache: SettingsNewsCache?,
    private val navigationCoordinator: NavigationCoordinator,
    private val universalLinkOpener: IUniversalLinkOpener,
    private val iapRestorer: IapRestorer,
    private val userProfile: UserProfile,
) {
    private val logOutInteractor = LogOutInteractor()
    /**
     * This is a getter, so each access reads the profile again and sees any later change to its
     * push configuration.
     */
    private val pushConfig get() = userProfile.pushNotificationsConfiguration
    private val debugInfoSender = DebugInfoSender(activity)

    fun openExternalUrl(url: String, context: Context) {
        // The universal link opener gets the first chance at the URL. Its completion callback is
        // left empty because nothing has to happen after it.
        val universalLinkOpenResult = universalLinkOpener.tryToOpenUniversalLink(
            url,
            NavigationSource.UniversalLink,
            null,
        ) {
            /* Do nothing */
        }
        // Only a NOT_HANDLED result falls back to opening the URL through the generic launcher.
        // The tap event below is recorded in either case.
        if (universalLinkOpenResult == SelectionItemAction.NOT_HANDLED) {
            CommonIntentLauncher.openUrl(url, context)
        }
        onSettingsExternalLinkTapped(url)
    }

    fun openDisplaySettings() {
        activity.startActivity(
            Intent(Settings.ACTION_DISPLAY_SETTINGS),
        )
    }

    fun openSettingsDevelopmentScreen() {
        navigationCoordinator.openSettingsDevelopmentScreen()
    }

    fun doShowPrivacyPolicy() {
        navigationCoordinator.showPrivacyPolicyFragment()
        SettingsPageAnalyticsHelper.onPrivacyPolicyConsentButtonTapped()
    }

    fun doSignIn() {
        SettingsPageAnalyticsHelper.onUserTouchedLoginButton()
        navigationCoordinator.showModalSignInView(emptyMap())
    }

    fun register() {
        navigationCoordinator.showModalRegisterUserView(emptyMap())
    }

    fun doSignOut() {
        SettingsPageAnalyticsHelper.onUserTouchedLogoutButton()
        logOutInteractor.logOut(true)
    }

    fun doRestorePurchases() {
        iapRestorer.restorePurchases(activity)
    }

    fun startOfflineNewsDownload() {
        settingsNewsCache?.cache()
    }

    fun cancelNewsDownload() {
        settingsNewsCache?.cancel()
    }

    fun deleteNewsCache() {
        settingsNewsCache?.delete()
    }

    fun doSendDebugInfo() {
        debugInfoSender.sendDebugInfo()
    }

    fun doShowDebugInfo() {
        // If no debug info is available, the method returns without opening any screen.
        val debugInfo = debugInfoSender.debugInfo ?: return
        activity.startActivity(
            TextDisplayActivity.createIntent(activity, TextContent.RawString(debugInfo))
        )
    }

    fun openLegalInformationActivity() {
        val intent = TextDisplayActivity.createIntent(activity, TextContent.StringResource(R.raw.licenses))
        activity.startActivity(intent)
    }

    fun doShowPushNotificationSettings() {
        // A null configuration and a configuration without an asset name both lead to the built-in
        // push settings UI.
        val assetName = pushConfig?.assetName
        if (assetName == null) {
            navigationCoordinator.showPushNotificationSettingsUI()
        } else {
            navigationCoordinator.showViewFromAsset(assetName)
        }
    }

    fun openAsset(asset: String) {
        navigationCoordinator.showViewFromAsset(asset)
    }

    /**
     * This uses the userProfile parameter, not the field. When the user name is null, nothing
     * happens. For example, the name "ab" encodes to "YWI=", since URL_SAFE keeps padding and
     * NO_WRAP adds no newline. Every "{base64}" in the template is then replaced by that value,
     * matching case exactly.
     */
    fun doDeleteAccount(userProfile: UserProfile, urlTemplate: String) {
        userProfile.userName?.apply {
            val base64String = Base64.encode(toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_WRAP)
                .toString(Charsets.UTF_8)

            val deleteUrl = urlTemplate.replace("{base64}", base64String, false)
            CommonIntentLauncher.openUrl(deleteUrl, activity)
        }
    }

    companion object {
        @JvmStatic
        fun setStorageLocation(userProfile: UserProfile, storageLocation: StorageOption, activity: Activity) {
            userProfile.storageLocation = storageLocation
            clearAndDeleteAppData(userProfile, activity)
            AppUtils.restartApp(activity)
        }

        private fun clearAndDeleteAppData(userProfile: UserProfile, activity: Activity) {
            // The ETags are cleared together with the files, so no ETag is left for data that has
            // been deleted.
            userProfile.clearETags()
            // This covers every storage option, not only the one being left. Options for which
            // storageDir returns null are skipped.
            StorageOption.entries
                .mapNotNull { storageOption -> DataStorage.storageDir(activity, storageOption) }
                .forEach(Helpers::deleteDirectory)
        }
    }

    fun setStorageLocation(userProfile: UserProfile, storageLocation: StorageOption, cancelCallback: () -> Unit) {
        // Picking the current location shows no dialog and does not call cancelCallback.
        if (storageLocation != userProfile.storageLocation) {
            val dialogBuilder = AlertDialog.Builder(activity)
                .apply {
                    setTitle(activity.getString(R.string.ui_data_storage_alert_title))
                    setMessage(activity.getString(R.string.ui_data_storage_alert_message))
                    // The three-argument call resolves to the companion overload that takes an
                    // Activity, not to this method.
                    setPositiveButton(activity.getString(R.string.ui_data_storage_alert_positive)) { _, _ ->
                        setStorageLocation(userProfile, storageLocation, activity)
                    }
                    setNegativeButton(activity.getString(R.string.ui_data_storage_alert_negative)) { _, _ ->
                        cancelCallback()
                    }
                    // Dismissing the dialog by back press or by tapping outside is treated like
                    // the negative button, so the caller can undo the selection.
                    setOnCancelListener { cancelCallback() }
                }
            // If the dialog cannot be created or shown, the error is only logged and no callback
            // runs.
            try {
                val dialog = dialogBuilder.create()
                dialog.show()
            } catch (exception: Exception) {
                Log.error(exception)
            }
        }
    }
}
