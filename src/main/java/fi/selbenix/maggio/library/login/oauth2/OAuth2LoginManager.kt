/*
 * Keeps OAuth2 credentials in the private "oauth2_credentials" preferences and mirrors them in a
 * state flow. setCredentials writes or clears storage, then publishes; refreshLoginState re-reads
 * storage, which is how a passed expiry becomes null in the flow. currentCredentials re-checks
 * expiry on every read, while the flow changes only on those two calls.
 */
package fi.selbenix.maggio.library.login.oauth2

import android.content.Context
import androidx.core.content.edit
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.maggio.library.io.model.OAuth2Config
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The OAuth2 sign-in's credentials, kept in shared preferences. Credentials past their expiry
 * are dropped.
 */
class OAuth2LoginManager(
    context: Context,
    val oauth2Config: OAuth2Config,
    private val urlAsyncFactory: UrlAsyncFactory,
    private val ppci: PrivacyPolicyConsentInterface?,
    private val scope: CoroutineScope,
) {
    data class Credentials(
        val accessToken: String,
        val idToken: String?,
        val userName: String?,
        val expiresAtMillis: Long?,
    )

    private val preferences = context.getSharedPreferences("oauth2_credentials", Context.MODE_PRIVATE)
    /**
     * Loaded at construction, so stored credentials are restored on start; an expired stored entry
     * starts as null.
     */
    private val credentials = MutableStateFlow(loadValidCredentials())

    /**
     * The credentials now and after every change; null when signed out.
     */
    val credentialsDidChangeFlow: StateFlow<Credentials?>
        get() = credentials

    /**
     * Expiry is checked again on each read: credentials expiring at 1000 read at time 1001 give
     * null here while the flow may still hold them.
     */
    val currentCredentials: Credentials?
        get() = credentials.value?.takeIf { it.isValid() }

    val currentAccessToken: String?
        get() = currentCredentials?.accessToken

    val userName: String?
        get() = currentCredentials?.userName

    /**
     * Reads the stored credentials again, so expired ones end the sign-in.
     */
    suspend fun refreshLoginState() {
        credentials.value = loadValidCredentials()
    }

    /**
     * Null signs out by clearing the whole preferences file. Expired credentials are still stored,
     * but only valid ones reach the flow.
     */
    fun setCredentials(newCredentials: Credentials?) {
        preferences.edit {
            if (newCredentials == null) {
                clear()
            } else {
                putString(KEY_ACCESS_TOKEN, newCredentials.accessToken)
                putString(KEY_ID_TOKEN, newCredentials.idToken)
                putString(KEY_USER_NAME, newCredentials.userName)
                // The key is removed when there is no expiry because loadValidCredentials reads a
                // missing key as never expiring.
                if (newCredentials.expiresAtMillis != null) putLong(KEY_EXPIRES_AT, newCredentials.expiresAtMillis) else remove(KEY_EXPIRES_AT)
            }
        }
        credentials.value = newCredentials?.takeIf { it.isValid() }
    }

    /**
     * A null expiry never expires; an expiry equal to the current time is already invalid.
     */
    private fun Credentials.isValid(): Boolean = expiresAtMillis == null || expiresAtMillis > System.currentTimeMillis()

    private fun loadValidCredentials(): Credentials? {
        // Without an access token no other key is read and the user counts as signed out.
        val accessToken = preferences.getString(KEY_ACCESS_TOKEN, null) ?: return null
        return Credentials(
            accessToken = accessToken,
            idToken = preferences.getString(KEY_ID_TOKEN, null),
            userName = preferences.getString(KEY_USER_NAME, null),
            expiresAtMillis = if (preferences.contains(KEY_EXPIRES_AT)) preferences.getLong(KEY_EXPIRES_AT, 0L) else null,
        ).takeIf { it.isValid() }
    }

    private companion object {
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_ID_TOKEN = "id_token"
        const val KEY_USER_NAME = "user_name"
        const val KEY_EXPIRES_AT = "expires_at"
    }
}
