/*
 * Each settings action maps to a fixed event name. Callers only choose the method, and write
 * builds the event.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * The settings page's analytics events.
 */
object SettingsPageAnalyticsHelper {
    fun onUserOpenedSettings() = write("Settings: opened")

    fun onPrivacyPolicyConsentButtonTapped() = write("Settings: privacy policy consent tapped")

    fun onUserTouchedLoginButton() = write("Settings: sign in tapped")

    fun onUserTouchedLogoutButton() = write("Settings: sign out tapped")

    /**
     * Wraps the name with Event.create and passes it to LibraryAnalytics.
     */
    private fun write(name: String) = LibraryAnalytics.write(Event.create(name))
}
