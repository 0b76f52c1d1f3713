package fi.selbenix.maggio.library

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.core.content.edit
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.entitlements.Jwt

/**
 * Debug mode is switched on by a JWT in a launch intent's "debug-jwt" extra. The token is kept and
 * the app restarts; from then on each start is in debug mode until the token's "exp" has passed.
 */
object DebugMode {
    private const val JWT_EXTRA = "debug-jwt"
    private const val JWT_KEY = "debug-mode-jwt"

    internal var isEnabled = false
        private set

    /**
     * Reads the kept token at application start; an expired one is dropped.
     */
    fun setDebugModeIfNeeded(application: Context, preferences: SharedPreferences) {
        val jwt = preferences.getString(JWT_KEY, null)
        isEnabled = jwt != null && isValid(jwt)
        if (jwt != null && !isEnabled) {
            preferences.edit { remove(JWT_KEY) }
        }
        if (isEnabled) {
            Log.info("Debug mode is on in ${application.packageName}")
        }
    }

    /**
     * Keeps a valid token from the intent and returns true, so the caller restarts the app.
     */
    @JvmStatic
    fun didReceiveJwt(preferences: SharedPreferences, intent: Intent?): Boolean {
        val jwt = intent?.getStringExtra(JWT_EXTRA) ?: return false
        if (!isValid(jwt)) {
            Log.warn("Ignoring an invalid or expired debug JWT")
            return false
        }
        // Written at once, since the app restarts right after.
        preferences.edit(commit = true) { putString(JWT_KEY, jwt) }
        return true
    }

    private fun isValid(jwt: String): Boolean {
        val expiry = Jwt.payload(jwt)?.optLong("exp", 0) ?: 0
        return expiry * 1000 > System.currentTimeMillis()
    }
}
