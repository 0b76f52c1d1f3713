/*
 * Writes values through one UserProfile and reads them back from a fresh newInstance on the same
 * application, so only persisted values pass. It also checks the token observable's emissions and
 * that clearETags removes the stored app config ETag.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.Optional
import fi.selbenix.common.StorageOption
import fi.selbenix.maggio.library.io.model.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UserProfileTest {
    private val application = RuntimeEnvironment.getApplication()

    @Test
    fun keepsItsValuesAcrossInstancesAndForgetsTheEtag() {
        val profile = UserProfile.newInstance(application)
        assertEquals(StorageOption.INTERNAL, profile.storageLocation)
        val tokens = profile.tokenObservable.test()

        profile.storageLocation = StorageOption.EXTERNAL
        profile.distfreeToken = "jwt"
        // The ETag is stored with its quotes; the login and IAP flags read back below come from
        // this config JSON.
        profile.setAppConfig("""{"oauth2_config":{}}""", AppConfig.fromJson("""{"oauth2_config":{}}"""), "\"v1\"")

        val again = UserProfile.newInstance(application)
        assertEquals(StorageOption.EXTERNAL, again.storageLocation)
        assertEquals("jwt", again.distfreeToken)
        assertEquals(true, again.isUserLoginEnabled)
        assertEquals(false, again.isIapEnabled)
        assertEquals("\"v1\"", again.appConfigETag)
        // The empty Optional is the value at subscription; setting distfreeToken then emits "jwt".
        tokens.assertValues(Optional(null), Optional("jwt"))

        again.clearETags()
        // A third instance shows the clear reached storage, not just the instance.
        assertNull(UserProfile.newInstance(application).appConfigETag)
    }
}
