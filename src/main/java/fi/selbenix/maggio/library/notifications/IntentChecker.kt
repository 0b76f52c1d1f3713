/*
 * Routes an incoming intent to one handler, trying the openers in a fixed order and taking the
 * first whose check matches the extras. Each opener either wraps a callback from the constructor
 * or acts on the activity. When the intent came from a notification, the tap is reported through
 * userDidTapAPushNotification. An intent no opener claims goes to NotificationsManager, which
 * processes the extras and decides for itself whether a tap is reported.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Parcelable
import fi.selbenix.common.notifications.NotificationAlertDescription
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.PushArticleTapInfo
import fi.selbenix.maggio.library.analytics.userDidTapAPushNotification
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.ui.IntentSource

class IntentChecker(
    private val activity: Activity,
    private val newsArticleProvider: PushNewsArticleProvider?,
    private val userProfile: UserProfile,
    private val notificationManager: NotificationsManager?,
    private val showTab: (TabId) -> Unit,
    private val openSectionUrl: (url: SectionUrl) -> Unit,
    private val remoteArticlesPresenter: NewsRemoteArticlePresenter?,
    private val openSectionAsset: (SectionAssetName) -> Unit,
    private val openWebViewAsset: (webViewAssetName: String, urlFragment: String?) -> Unit,
    private val openPodcastSeries: (PodcastSeriesUrl) -> Unit,
    private val openPodcastEpisode: (PodcastEpisodeId) -> Unit
) {

    @Suppress("UNCHECKED_CAST")
    fun checkIntent(intent: Intent) {
        // Built only when a PushNewsArticleProvider is given; when it is null the article branch
        // never matches and checking moves on to the issue bookmark.
        val article = newsArticleProvider?.let {
            IntentArticleOpener(
                activity,
                NewsArticleOpener(it, userProfile, activity, remoteArticlesPresenter)
            )
        }

        // Below API 33 the untyped getSerializableExtra result is cast; from 33 on, the typed
        // overload is used. A missing or wrong-typed value gives null, so only the fallback branch
        // can then report a tap.
        val source = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra("intent-source") as? IntentSource
        } else {
            intent.getSerializableExtra("intent-source", IntentSource::class.java)
        }
        val notificationDescription = if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra<Parcelable>("notification_description") as? NotificationAlertDescription
        } else {
            intent.getParcelableExtra("notification_description", NotificationAlertDescription::class.java)
        }
        // All openers are created fresh on every call to checkIntent.
        val issueBookmark = IntentIssueBookmarkOpener()
        val tab = IntentTabOpener(showTab)
        val sectionUrl = IntentSectionUrlOpener(openSectionUrl)
        val externalUrl = IntentUrlOpener(activity)
        val sectionAsset = IntentSectionAssetOpener(openSectionAsset)
        val webViewAsset = IntentWebViewAssetOpener(openWebViewAsset)
        val podcastSeries = IntentPodcastSeriesOpener(openPodcastSeries)
        val podcastEpisode = IntentPodcastEpisodeOpener(openPodcastEpisode)

        // Order decides which key wins. With an article provider present, an intent holding both
        // "publisher-item-id" and "podcast-episode-id" opens only the article, since when stops at
        // the first true condition.
        when {
            article?.checkArticleFromIntent(intent) == true -> {
                // The tap is reported inside the completion so the outcome of the open can be
                // included; the notification data falls back to an empty map.
                article.openArticleFromIntent(intent) { success ->
                    val publisherItemId = article.getPublisherItemIdFromIntent(intent) ?: "unknownId"
                    if (source == IntentSource.NOTIFICATION) {
                        val description = notificationDescription?.data ?: emptyMap()
                        userDidTapAPushNotification(PushArticleTapInfo(publisherItemId, success, description))
                    }
                }
            }
            // Non-article branches report the tap with null, so no item id or notification data
            // goes with it.
            issueBookmark.checkIssueBookmarkFromIntent(intent) -> {
                issueBookmark.openIssueFromIntent(intent)
                if (source == IntentSource.NOTIFICATION) {
                    userDidTapAPushNotification(null)
                }
            }
            tab.checkTabIdFromIntent(intent) -> {
                tab.openTabFromIntent(intent)
                if (source == IntentSource.NOTIFICATION) {
                    userDidTapAPushNotification(null)
                }
            }
            sectionUrl.checkSectionUrlFromIntent(intent) -> {
                sectionUrl.openSectionUrlFromIntent(intent)
                if (source == IntentSource.NOTIFICATION) {
                    userDidTapAPushNotification(null)
                }
            }
            externalUrl.intentContainsExternalUrl(intent) -> {
                externalUrl.openExternalUrlFromIntent(intent)
                if (source == IntentSource.NOTIFICATION) {
                    userDidTapAPushNotification(null)
                }
            }
            sectionAsset.intentContainsSectionAsset(intent) -> {
                sectionAsset.openSectionAsset(intent)
                if (source == IntentSource.NOTIFICATION) {
                    userDidTapAPushNotification(null)
                }
            }
            webViewAsset.intentContainsWebViewAsset(intent) -> {
                webViewAsset.openWebViewAsset(intent)
                if (source == IntentSource.NOTIFICATION) {
                    userDidTapAPushNotification(null)
                }
            }
            podcastSeries.intentContainsPodcastSeries(intent) -> {
                podcastSeries.openPodcastSeries(intent)
                if (source == IntentSource.NOTIFICATION) {
                    userDidTapAPushNotification(null)
                }
            }
            podcastEpisode.intentContainsPodcastEpisode(intent) -> {
                podcastEpisode.openPodcastEpisode(intent)
                if (source == IntentSource.NOTIFICATION) {
                    userDidTapAPushNotification(null)
                }
            }
            else -> {
                // This fallback runs only when a manager exists and the intent has extras.
                // processMessage is called for every such bundle, and the tap is reported whenever
                // checkNotificationFromBundle returns true, whatever the intent-source value.
                notificationManager?.let { manager ->
                    intent.extras?.let {
                        manager.processMessage(it)
                        if (manager.checkNotificationFromBundle(it)) {
                            userDidTapAPushNotification(null)
                        }
                    }
                }
            }
        }
    }
}
