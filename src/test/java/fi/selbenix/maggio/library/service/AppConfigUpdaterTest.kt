/*
 * Runs AppConfigUpdater against a BackendServer serving its default data directory, with real
 * networking and an AssetPackDownloader that writes under the app's files directory. updater()
 * builds an updater that points at the server's distribution path for a package name. update()
 * waits for updateAppConfigAndAssetPack while driving the main looper. The first test reads the
 * stored config back through a fresh UserProfile and the pack through AssetPackHtmlProvider, and
 * the second checks that a failed fetch keeps the stored config.
 */
package fi.selbenix.maggio.library.service

import fi.selbenix.awaitWithMainLooper
import android.app.Application
import fi.selbenix.common.appconfig.RemoteReporting
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.richiefetch.Fetch
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.assetpacks.AssetPackSource
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.stubs.backend.BackendServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * Runs the updater against the backend stand-in serving stubs/backend/data.
 */
@RunWith(RobolectricTestRunner::class)
class AppConfigUpdaterTest {
    private val application: Application = RuntimeEnvironment.getApplication()
    /**
     * The server starts as the field is set, and JUnit makes a new instance for each test, so each
     * test gets its own server, which stop() ends.
     */
    private val server = BackendServer(0, BackendServer.DEFAULT_DATA_DIR).apply { start() }
    private val networking = AppdataNetworkingImpl(application)
    private val assetPackSource = AssetPackSource()
    /**
     * The downloader and the HTML provider in the first test share assetPackSource, so the
     * provider reads the pack the update stored.
     */
    private val assetPackDownloader = AssetPackDownloader(application,
        Fetch(application.filesDir, File(application.filesDir, "fetch-temp"), networking), assetPackSource)

    @After
    fun stop() = server.stop()

    /**
     * The default package name fetches this app's config, and another name fetches a config the
     * server may not have.
     */
    private fun updater(userProfile: UserProfile, packageName: String = application.packageName) =
        AppConfigUpdater(application, packageName, userProfile, "${server.baseUrl()}distribution/",
            UrlAsyncFactory(networking), assetPackDownloader)

    private fun update(updater: AppConfigUpdater): AppConfigUpdater.Result =
        awaitWithMainLooper { updater.updateAppConfigAndAssetPack() }

    @Test
    fun storesTheConfigAndTheAssetPackThenReportsAnUnchangedConfig() {
        val userProfile = UserProfile.newInstance(application)

        assertEquals(AppConfigUpdater.Result.Updated, update(updater(userProfile)))

        // A new UserProfile instance reads the config from storage, so these checks show what the
        // update kept, not what one instance holds.
        val appConfig = UserProfile.newInstance(application).appConfig
        assertNotNull(appConfig)
        assertEquals(listOf("news", "sports", "epaper", "archive", "books", "podcasts"), appConfig!!.tabConfigurations!!.map { it.identifier })
        assertEquals("http://127.0.0.1:8080/news/feeds/news.json", appConfig.tabConfigurations!![0].newsFeedConfig?.url)
        assertEquals("http://127.0.0.1:8080/news/articles/", appConfig.newsConfig?.remoteArticlesConfig?.remoteArticlesDownloadBaseUrl)
        // Unlike the six raw tabs, the list filtered with tab groups leaves out archive.
        assertEquals(listOf("news", "sports", "epaper", "books", "podcasts"), userProfile.tabConfigurationsFilteredWithTabGroups!!.map { it.identifier })
        assertTrue(appConfig.containsIssues())
        assertTrue(userProfile.isIapEnabled)
        assertTrue(appConfig.newsCacheConfig!!.isManualCachingEnabled)
        assertEquals(14, appConfig.reviewPromptConfig?.appLaunches?.periodDays)
        assertEquals(RemoteReporting.Matcher.MessagePrefix("Assertion"), appConfig.remoteReporting!!.single().matchers.single())

        val htmlProvider = AssetPackHtmlProvider(assetPackSource) { null }
        val signIn = htmlProvider.file(AssetPackHtmlFile.SignInScreen)
        assertTrue(signIn!!.readText().contains("Sign in"))

        // A second run with the same stored config finds nothing changed.
        assertEquals(AppConfigUpdater.Result.NotUpdated, update(updater(userProfile)))
    }

    @Test
    fun aMissingConfigLeavesTheStoredOneAndReportsTheStatus() {
        val userProfile = UserProfile.newInstance(application)
        assertEquals(AppConfigUpdater.Result.Updated, update(updater(userProfile)))

        // The server has no config for this package and answers 404, which the result carries as
        // Failed(404). The config from the first run is still read back.
        assertEquals(AppConfigUpdater.Result.Failed(404), update(updater(userProfile, "no.such.app")))
        assertEquals("news", userProfile.appConfig?.tabConfigurations?.first()?.identifier)
    }
}
