package fi.selbenix.maggio.library

import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.interfaces.AnalyticsContextUpdater
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.maggio.library.ads.AdViewProviderRegistry
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTracker
import fi.selbenix.maggio.library.articleassets.ArticleAssetsManager
import fi.selbenix.maggio.library.billing.PurchaseManagerFactory
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProvider
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.event.ActivityLoggersCreator
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.model.AppDebugInfoProvider
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.n3k.FeedStylingControllerProvider
import fi.selbenix.maggio.library.n3k.LayoutSpecProvider
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.analytics.NewsArticleAnalyticsDataAggregator
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.reviews.ReviewPromptManager

/**
 * Provider for various "global" objects. Some of them may be absent.
 */
class AsyncProvider internal constructor(
  val activityLoggersCreator: ActivityLoggersCreator,
  @get:JvmName("getAdViewProviderRegistry") internal val adViewProviderRegistry: AdViewProviderRegistry,
  val analyticsContextProvider: AnalyticsContextProvider?,
  val analyticsContextUpdater: AnalyticsContextUpdater,
  val appDebugInfoProvider: AppDebugInfoProvider,
  val articleAssetsManager: ArticleAssetsManager?,
  val bookmarksProvider: BookmarksProvider?,
  val layoutSpecProvider: LayoutSpecProvider,
  val entitlementsProvider: EntitlementsProvider?,
  val feedStylingControllerProvider: FeedStylingControllerProvider,
  val loginStateProvider: LoginStateProvider,
  val newsArticleAnalyticsDataAggregator: NewsArticleAnalyticsDataAggregator?,
  val newsFeedProviderFactory: NewsFeedProviderFactory,
  val newsFeedsUpdatedNotifier: NewsFeedsUpdatedNotifier,
  val newsNetworking: NewsNetworking?,
  val oauth2LoginManager: OAuth2LoginManager?,
  val paywall: NewsPaywall?,
  val previousScreenAnalyticsDataTracker: PreviousScreenAnalyticsDataTracker,
  val privacyPolicyConsent: PrivacyPolicyConsentInterface?,
  val purchaseInfoProvider: PurchaseInfoProvider?,
  val purchaseManagerFactory: PurchaseManagerFactory?,
  val reviewPromptManager: ReviewPromptManager?,
  val savedArticlesService: SavedArticlesService?,
  val settingsNewsCache: SettingsNewsCache?,
  val sharedStateStorage: SharedStateStorage,
  val appConfig: AppConfig,
  val tokenGateway: TokenGateway?
)
