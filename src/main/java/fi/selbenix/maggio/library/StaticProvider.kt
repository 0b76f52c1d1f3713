/*
 * Holds the app-wide shared dependencies as read-only public properties, so code can reach common
 * services through a single object. Every property except one is passed to the constructor by
 * whoever builds the instance. The class has no methods and needs no call order beyond
 * construction.
 */
package fi.selbenix.maggio.library

import android.content.SharedPreferences

import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager
import fi.selbenix.maggio.library.news.LocalAssetUrlInterceptor
import fi.selbenix.maggio.library.news.NewsArticleHttpUrlFactory
import fi.selbenix.maggio.library.news.SectionFrontVisibilityTracker
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.notifications.PushNotificationConfigProvider
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifier
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import fi.selbenix.maggio.library.ui.ScreenTracker
import fi.selbenix.maggio.library.util.ForegroundToastPoster

/**
 * A service locator holding shared app-wide dependencies.
 */
public class StaticProvider(
    public val appInstallIdentifier: AppInstallIdentifier,
    public val appLaunchLogForwarder: AppLaunchLogForwarder,
    public val appdataNetworking: AppdataNetworking,
    public val assetPackHtmlProvider: AssetPackHtmlProvider,
    public val assetPackProvider: AssetPackProvider,
    public val frontSectionChangeNotifier: FrontSectionChangeNotifier,
    public val globalPreferences: SharedPreferences,
    public val localNewsFeedIdListManager: LocalNewsFeedIdListManager,
    public val nativeRequestQueue: IUrlDownloadQueue,
    public val notificationsManager: NotificationsManager,
    public val pushNotificationConfigProvider: PushNotificationConfigProvider,
    public val remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator,
    public val screenTracker: ScreenTracker,
    public val standaloneState: StandaloneState,
    public val toastPoster: ForegroundToastPoster,
    public val urlAsyncFactory: UrlAsyncFactory,
    public val userProfile: UserProfile,
    public val urlInterceptor: LocalAssetUrlInterceptor,
    public val newsArticleHttpUrlFactory: NewsArticleHttpUrlFactory,
) {
    /**
     * Built here rather than passed in, so each instance has its own tracker and a caller cannot
     * supply a different one; two instances would not share tracker state.
     */
    public val sectionFrontVisibilityTracker: SectionFrontVisibilityTracker = SectionFrontVisibilityTracker()
}
