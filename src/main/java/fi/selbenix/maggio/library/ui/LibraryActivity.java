/*
 * Builds and runs the main library screen. onCreate publishes this activity and its coroutine
 * scope through Provider holders, creates the purchase manager and starts purchase restoration,
 * builds the welcome and purchase-flow presenters, then hands them to the LibraryViewController
 * and NavigationCoordinator, which are also published. onResume shows the privacy policy and
 * welcome views, checks for in-app updates, and passes the notification intent check to a Once.
 * Universal links are handled by parsing them with the JavaScript parser from the news config and
 * mapping the resulting UniversalLinkAction to a SelectionItemAction. onDestroy disposes the
 * shared subscriptions and releases every controller it created, setting each field to null so
 * callbacks that arrive later do nothing.
 */
package fi.selbenix.maggio.library.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fi.selbenix.booklibraryui.ActionBarProvider;
import fi.selbenix.booklibraryui.BookLibraryController;
import fi.selbenix.booklibraryui.BooksView;
import fi.selbenix.booklibraryui.feed.PodcastIdentifier;
import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.LibraryEventLogger;
import fi.selbenix.common.notifications.PushNotificationsConfiguration;
import fi.selbenix.common.privacypolicy.CmpPresentationHelperHolder;
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface;
import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface;
import fi.selbenix.common.ui.InsetUtils;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.common.utils.Once;
import fi.selbenix.maggio.library.ActivityRestorationKt;
import fi.selbenix.maggio.library.AsyncProvider;
import fi.selbenix.maggio.library.HelperProvider;
import fi.selbenix.maggio.library.InAppUpdater;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.StandaloneViewModel;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider;
import fi.selbenix.maggio.library.billing.PurchaseManager;
import fi.selbenix.maggio.library.billing.PurchaseManagerFactory;
import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer;
import fi.selbenix.maggio.library.billing.operations.IapRestorer;
import fi.selbenix.maggio.library.books.BooksGateway;
import fi.selbenix.maggio.library.books.BooksTopBarController;
import fi.selbenix.maggio.library.books.BooksUtils;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabGroupConfig;
import fi.selbenix.maggio.library.news.ArticleContext;
import fi.selbenix.maggio.library.news.NewsArticleIdentification;
import fi.selbenix.maggio.library.news.NewsArticleOpenerController;
import fi.selbenix.maggio.library.news.NewsConfig;
import fi.selbenix.maggio.library.news.NewsSectionOpener;
import fi.selbenix.maggio.library.news.NewsSectionOpenerController;
import fi.selbenix.maggio.library.news.NewsSectionOpenerFactory;
import fi.selbenix.maggio.library.news.PurchaseFlowType;
import fi.selbenix.maggio.library.news.PushNewsArticleProvider;
import fi.selbenix.maggio.library.news.SelectionItemAction;
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter;
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService;
import fi.selbenix.maggio.library.notifications.EditionBookmarkOpener;
import fi.selbenix.maggio.library.notifications.IntentChecker;
import fi.selbenix.maggio.library.notifications.NotificationsManager;
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile;
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider;
import fi.selbenix.maggio.library.paywall.NewsPaywall;
import fi.selbenix.maggio.library.paywall.PaywallIapContext;
import fi.selbenix.maggio.library.paywall.PurchaseFlowInteractor;
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter;
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory;
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterKt;
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter;
import fi.selbenix.maggio.library.reviews.ReviewPromptManager;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.alerts.StandaloneAlertPresenter;
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.util.IUniversalLinkOpener;
import fi.selbenix.maggio.library.util.UIUtils;
import fi.selbenix.maggio.library.util.UniversalLinkAction;
import fi.selbenix.maggio.library.util.UniversalLinkOpener;
import fi.selbenix.maggio.library.util.UniversalLinkParser;
import fi.selbenix.maggio.library.util.UniversalLinkParserResult;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Host activity for the library. Almost all collaborators are created in onCreate, so the nullable
 * fields below stay null if onCreate exits early or if the app config leaves out the matching
 * section.
 */
@SuppressWarnings("ConstantConditions")
public class LibraryActivity extends OrientationControlActivity implements IUniversalLinkOpener {

    /**
     * These final fields are read from Provider's static container when the instance is
     * constructed, before onCreate runs.
     */
    private final UserProfile mUserProfile = Provider.INSTANCE.getStatic().getUserProfile();
    /**
     * A new random id for each activity instance. The analytics loggers are registered under it in
     * onCreate and removed under it in onDestroy, so one instance never removes another instance's
     * loggers.
     */
    private final UUID mActivityId = UUID.randomUUID();
    private final NotificationsManager mNotificationsManager = Provider.INSTANCE.getStatic().getNotificationsManager();
    private final AssetPackHtmlProvider mAssetPackHtmlProvider = Provider.INSTANCE.getStatic().getAssetPackHtmlProvider();
    /**
     * Holds the RxJava subscriptions made here: the books Back button, login state and
     * saved-articles login prompts. All of them are disposed first thing in onDestroy.
     */
    private final CompositeDisposable mDisposeBag = new CompositeDisposable();
    /**
     * onResume passes the notification intent check to this Once on every resume.
     */
    private final Once mTasksAfterCreation = new Once();
    private final ScreenTracker mScreenTracker = Provider.INSTANCE.getStatic().getScreenTracker();
    private final RemoteDataUpdateCoordinator mRemoteDataUpdateCoordinator = Provider.INSTANCE.getStatic().getRemoteDataUpdateCoordinator();
    private final AssetPackProvider mAssetPackProvider = Provider.INSTANCE.getStatic().getAssetPackProvider();
    /**
     * The async provider can be null. In that case onCreate finishes the activity straight away
     * and builds nothing.
     */
    private final AsyncProvider mProvider = Provider.INSTANCE.getAsync();

    private RemoteDataUpdatingIndicatorController mRemoteDataUpdatingIndicatorController;
    private PurchaseManager mPurchaseManager;
    private StandaloneAlertPresenter mStandaloneAlertPresenter;
    private LibraryViewController mLibraryViewController;
    private FragmentPresenter mFragmentPresenter;
    private NavigationCoordinator mNavigationCoordinator;
    private PushNewsArticleProvider mNewsArticleProvider;
    private NewsSectionOpenerFactory mNewsSectionOpenerFactory;
    private InAppUpdater mInAppUpdater;
    /**
     * Starts as null and is set in onCreate. The PaywallIapContext purchase callback checks it for
     * null before using it.
     */
    private SubscriptionRestoreUiNotifier mSubscriptionRestoreUiNotifier = null;
    private AutomaticIapRestorer mAutomaticIapRestorer;

    /**
     * Builds an IntentChecker whose callbacks route to this activity's own navigation helpers,
     * then lets it inspect the current intent. The remote article presenter is created only when
     * the app config, its news config and the remote articles config are all present; otherwise
     * null is passed.
     */
    private void checkForNotificationIntent(AppConfig appConfig) {
        NewsRemoteArticlePresenter newsRemoteArticlePresenter = null;
        if (appConfig != null &&
                appConfig.newsConfig != null &&
                appConfig.newsConfig.getRemoteArticlesConfig() != null) {
            newsRemoteArticlePresenter = new NewsRemoteArticlePresenter(
                    appConfig.newsConfig.getRemoteArticlesConfig(),
                    getLifecycleScope());
        }
        // Each lambda returns Unit.INSTANCE because the checker takes Kotlin function types.
        // Section links opened from here are always tagged with the UniversalLink navigation
        // source.
        IntentChecker intentChecker = new IntentChecker(
                this,
                mNewsArticleProvider,
                mUserProfile,
                mNotificationsManager,
                (tabId) -> {
                    goToTab(tabId);
                    return Unit.INSTANCE;
                },
                (openSectionUrl) -> {
                    openSectionUrl(openSectionUrl, NavigationSource.UniversalLink.INSTANCE);
                    return Unit.INSTANCE;
                },
                newsRemoteArticlePresenter,
                (articleAsset) -> {
                    openAssetWebViewFragment(articleAsset);
                    return Unit.INSTANCE;
                },
                (uri, source) -> {
                    openAssetWebView(uri, source);
                    return Unit.INSTANCE;
                },
                (feedUrl) -> {
                    openPodcastSeries(feedUrl);
                    return Unit.INSTANCE;
                },
                (rssUrl) -> {
                    openPodcastEpisode(rssUrl);
                    return Unit.INSTANCE;
                });

        // getIntent() returns the intent that started this activity, unless setIntent replaced it.
        intentChecker.checkIntent(getIntent());
    }

    /**
     * Returns without doing anything when there is no book library. Otherwise it gives the books
     * UI a top bar, the UI configuration and a way to present fragments.
     */
    @SuppressWarnings("ConstantConditions")
    private void configureBooks() {
        BookLibraryController bookLibraryController = BooksGateway.bookLibraryController();
        if (bookLibraryController == null) {
            return;
        }

        // ViewModelProvider(this) returns the same StandaloneViewModel instance that onCreate
        // fills with system bar insets, so the books top bar sees those insets.
        final StandaloneViewModel sharedViewModel = new ViewModelProvider(this).get(StandaloneViewModel.class);
        BooksTopBarController booksTopBarController = new BooksTopBarController(this, mUserProfile, sharedViewModel.getInsets(), getLifecycleScope());

        // Only Back clicks from the top bar are forwarded. They go through onBackPressed, so books
        // can consume the press first.
        mDisposeBag.add(booksTopBarController.getOnButtonClicked()
            .filter(buttonClick -> buttonClick instanceof ActionBarProvider.ButtonClick.Back)
            .subscribe(e -> onBackPressed()));

        // Fragments the books UI asks to show go through the fragment presenter with the tag
        // "Books". They are dropped once onDestroy has cleared the presenter.
        bookLibraryController.configureViews(booksTopBarController,
            BooksUtils.uiConfiguration(mUserProfile.getAppConfig()),
                (fragment) -> {
                    if (mFragmentPresenter != null) {
                        mFragmentPresenter.presentFragment(fragment, "Books");
                    }
                    return Unit.INSTANCE;
                });
    }

    /**
     * Sets the status bar color from the app config. The window background uses the library
     * background color resolved for the current light or dark theme.
     */
    private void configureUI() {
        ColorConfiguration colorConfiguration = mUserProfile.getUIConfiguration().getColorsConfiguration();

        Window window = getWindow();
        UIUtils.setStatusBarColorFromAppconfig(window, mUserProfile);
        window.setBackgroundDrawable(new ColorDrawable(colorConfiguration.getLibraryBackgroundColor().colorForCurrentTheme(this)));
    }

    private LifecycleCoroutineScope getLifecycleScope() {
        return LifecycleOwnerKt.getLifecycleScope(this);
    }

    /**
     * Static, so callers without an activity reference can switch tabs. It waits for the published
     * LibraryViewController's Single, shows the tab on success, and ignores the error case, where
     * the controller is null. Then it disposes its own container.
     */
    public static void goToTab(final String tabId) {
        final CompositeDisposable tabGoerDisposable = new CompositeDisposable();
        tabGoerDisposable.add(
                Provider.INSTANCE.getLibraryViewController()
                        .getSingle()
                        .subscribe((libraryViewController, throwable) -> {
                            if (libraryViewController != null) {
                                libraryViewController.showTab(tabId);
                            }
                            // If the Single emits synchronously, this runs before add. A disposed
                            // CompositeDisposable disposes anything added to it later, so the
                            // subscription is still released.
                            tabGoerDisposable.dispose();
                        }));
    }

    /**
     * Does nothing before onCreate creates the coordinator and after onDestroy clears it.
     */
    private void openAssetWebView(String uri, String source) {
        if (mNavigationCoordinator != null) {
            mNavigationCoordinator.showViewFromAsset(uri, source);
        }
    }

    /**
     * Opens an asset web view fragment.
     */
    private void openAssetWebViewFragment(String articleAsset) {
        // The fragment is shown with the tag "section asset". Nothing happens if the presenter is
        // null.
        if (mFragmentPresenter != null) {
            AssetWebViewFragment assetWebViewFragment = AssetWebViewFragment.Companion.create(articleAsset);
            mFragmentPresenter.presentFragment(assetWebViewFragment, "section asset");
        }
    }

    /**
     * Ignored when there is no book library.
     */
    private void openPodcastEpisode(String rssUrl) {
        BookLibraryController bookLibraryController = BooksGateway.bookLibraryController();
        if (bookLibraryController == null) {
            return;
        }
        // The episode is identified by its RSS id, wrapped in a Detail view.
        bookLibraryController.openBooksView(new BooksView.Detail.PodcastEpisode(new PodcastIdentifier.EpisodeRssId(rssUrl)));
    }


    /**
     * Ignored when there is no book library. The series is identified by its feed URL.
     */
    private void openPodcastSeries(String feedUrl) {
        BookLibraryController bookLibraryController = BooksGateway.bookLibraryController();
        if (bookLibraryController == null) {
            return;
        }
        bookLibraryController.openBooksView(new BooksView.PodcastSeries(new PodcastIdentifier.FeedUrl(feedUrl)));
    }

    /**
     * Needs both a parsed section URL and the section opener factory, which exists only when the
     * app config had a news config. The factory may also return no opener, in which case nothing
     * opens.
     */
    private void openSectionUrl(@Nullable UniversalLinkParserResult.SectionFrontUrl openSectionUrl, NavigationSource source) {
        if (openSectionUrl != null && mNewsSectionOpenerFactory != null) {
            NewsSectionOpener newsSectionOpener = mNewsSectionOpenerFactory.newSectionOpener();
            if (newsSectionOpener != null) {
                newsSectionOpener.openSection(openSectionUrl, source);
            }
        }
    }

    /**
     * Chains the modals: the privacy policy fragment is shown first if needed, and only its
     * completion callback asks for the welcome view. Runs from onCreate and from every onResume.
     */
    private void showInitialViewsFromNavigation() {
        if (mNavigationCoordinator != null) {
            mNavigationCoordinator.showModalPrivacyPolicyFragmentIfNeeded(
                    () -> {
                        // Checked again because the callback can fire after onDestroy has set the
                        // coordinator to null.
                        if (mNavigationCoordinator != null) {
                            mNavigationCoordinator.showModalWelcomeViewIfNeeded(
                                    () -> null);
                        }
                        return null;
                    });
        }
    }

    /**
     * Returns false whenever the app config, the news config or the parser script is missing.
     * Otherwise the URL counts as universal if the parser returns anything other than None.
     */
    @Override
    public boolean isUniversalLink(String url) {
        AppConfig appConfig = mUserProfile.getAppConfig();
        if (appConfig == null) {
            return false;
        }

        NewsConfig newsConfig = appConfig.newsConfig;
        if (newsConfig == null) {
            return false;
        }

        String js = newsConfig.getUniversalLinkParserJs();
        if (js == null) {
            return false;
        }

        // A new parser is built for each call. The finally block invalidates it even if parse
        // throws.
        UniversalLinkParser universalLinkParser = new UniversalLinkParser(js);
        boolean urlIsUniversalArticleLink;
        try {
            urlIsUniversalArticleLink =
                    universalLinkParser.parse(url) != UniversalLinkParserResult.None.INSTANCE;
        } finally {
            universalLinkParser.invalidate();
        }
        return urlIsUniversalArticleLink;
    }

    /**
     * Records "ReturnToFrontSection" as the current screen whenever a launched activity returns a
     * result, before the default handling runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mScreenTracker.currentScreenChanged("ReturnToFrontSection");
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The book library gets the first chance to consume Back, for example to pop its own view.
     * Default handling runs only when there is no library or it does not handle the press.
     */
    @Override
    public void onBackPressed() {
        BookLibraryController bookLibraryController = BooksGateway.bookLibraryController();
        if (bookLibraryController != null && bookLibraryController.handleBackPressed()) {
            Log.debug("Books intercepted back button press");
            return;
        }

        super.onBackPressed();
    }

    /**
     * Only logs, then applies the default configuration change handling.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.verbose("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Receives the real saved state before it is discarded on the next line.
        ActivityRestorationKt.startLaunchActivityIfNeeded(this, savedInstanceState);
        // Saved state is never restored
        savedInstanceState = null;

        // Passing null to the framework means no fragment state is restored, so every fragment is
        // recreated from scratch.
        super.onCreate(savedInstanceState);

        hideActionBar();

        // Without the async provider there is nothing to build, so the activity finishes. If it is
        // already finishing, setup is skipped but the activity is not finished a second time.
        if (mProvider == null) {
            finish();
            return;
        } else if (isFinishing()) {
            return;
        }

        LifecycleCoroutineScope lifecycleCoroutineScope = getLifecycleScope();
        mStandaloneAlertPresenter = new StandaloneAlertPresenter(this, lifecycleCoroutineScope);

        // External analytics loggers are created for this activity and stored under mActivityId
        // until onDestroy.
        List<LibraryEventLogger> loggers = mProvider.getActivityLoggersCreator()
                .createExternalLoggers(this, mProvider.getAnalyticsContextUpdater());
        LibraryAnalytics.INSTANCE.setActivityLoggers(mActivityId, loggers);

        // Publishes this activity as the universal link opener, together with its coroutine scope
        // and UI context, through Provider, with this activity as the owner of each value.
        Provider.INSTANCE.getUniversalLinkOpener().update(this, this);
        Provider.INSTANCE.getActivityScope().update(this, lifecycleCoroutineScope);
        Provider.INSTANCE.getUiContext().update(this, this);

        // Gives the ad view registry this activity's context. onDestroy sets it back to null.
        mProvider.getAdViewProviderRegistry().updateContext(this, this);

        AppConfig appConfig = mUserProfile.getAppConfig();

        // Must come before any findViewById call below, since those views exist only in this
        // layout.
        setContentView(R.layout.m_activity_library);

        // Configure remote data updater
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.m_remote_data_loading_indicator);
        // The swipe-refresh indicator follows remote data updates while it is registered as a
        // listener. onDestroy removes it again.
        mRemoteDataUpdatingIndicatorController = new RemoteDataUpdatingIndicatorController(
                swipeRefreshLayout,
                this,
                mRemoteDataUpdateCoordinator);
        mRemoteDataUpdateCoordinator.addListener(mRemoteDataUpdatingIndicatorController);

        configureUI();

        // This container hosts the fragments and is also the parent view for the welcome, update
        // and purchase-flow presenters.
        ViewGroup libraryContainerView = findViewById(R.id.m_library_fragment_container);

        final StandaloneViewModel sharedViewModel = new ViewModelProvider(this).get(StandaloneViewModel.class);
        // Each time the system bar insets change, they are stored in the shared view model, where
        // the books top bar reads them, and the raw WindowInsetsCompat is published through
        // Provider.
        InsetUtils.getSystemBarInsets(findViewById(R.id.m_library_content_view), (windowInsetsCompat, insets) -> {
            sharedViewModel.setInsets(insets);
            Provider.INSTANCE.getWindowInsets().update(this, windowInsetsCompat);
            return Unit.INSTANCE;
        });

        // Presents fragments into the library container through the support FragmentManager. The
        // same instance also serves as the consent presentation helper.
        mFragmentPresenter = new FragmentPresenter(R.id.m_library_fragment_container, libraryContainerView,
            getSupportFragmentManager());
        CmpPresentationHelperHolder.INSTANCE.setPresentationHelper(mFragmentPresenter);


        // Privacy views setup

        PrivacyPolicyConsentInterface privacyPolicyConsent = mProvider.getPrivacyPolicyConsent();
        // Consent setup runs only if a consent implementation is provided. Its callback calls
        // getExternalUserId on the user profile.
        if (privacyPolicyConsent != null) {
            privacyPolicyConsent.configure(this, mFragmentPresenter, () -> {
                mUserProfile.getExternalUserId();
                return Unit.INSTANCE;
            });

            // Each login state emission tells the consent component that the login state changed.
            mDisposeBag.add(mProvider.getLoginStateProvider().getLoginState().subscribe((value) -> {
                privacyPolicyConsent.loginStateChanged();
            }));
        }


        // Paywall and IAP views setup

        NewsPaywall newsPaywall = mProvider.getPaywall();

        // An in-app updater exists only when the app config has an in-app update section. onResume
        // calls it on every resume.
        if (appConfig != null && appConfig.inAppUpdateConfig != null) {
            mInAppUpdater = new InAppUpdater(this, appConfig.inAppUpdateConfig, libraryContainerView);
        }

        mAutomaticIapRestorer = new AutomaticIapRestorer();

        Resources resources = getResources();
        mSubscriptionRestoreUiNotifier = new SubscriptionRestoreUiNotifier(resources, mAutomaticIapRestorer);
        // Returns true unless automatic restoration is running. For example, while
        // restorePaywallPurchases is still restoring, getRestoringPaywallPurchasesAutomatically()
        // is true, so this returns false and the paywall knows the purchase came from the initial
        // restore.
        Function0<Boolean> paywallNotFromInitialSubscriptionRestoration = () -> (mAutomaticIapRestorer == null || !mAutomaticIapRestorer.getRestoringPaywallPurchasesAutomatically());

        // The purchase result callback forwards the purchase descriptions and the success flag to
        // the notifier, which decides whether to tell the user.
        PaywallIapContext paywallIapContext = new PaywallIapContext(paywallNotFromInitialSubscriptionRestoration, (inAppPurchaseDescriptions, purchaseSucceeded) -> {
            if (mSubscriptionRestoreUiNotifier != null) {
                mSubscriptionRestoreUiNotifier.notifyUserIfNeeded(inAppPurchaseDescriptions, purchaseSucceeded);
            }
            return null;
        });

        // Create a PurchaseManager
        PurchaseManagerFactory purchaseManagerFactory = mProvider.getPurchaseManagerFactory();

        // mPurchaseManager stays null without a factory. In that case restoration is skipped and
        // every presenter below receives null.
        if (purchaseManagerFactory != null) {
            mPurchaseManager = purchaseManagerFactory.create(this, paywallIapContext);
        }

        // Restore purchases on every launch.
        // This must happen after created the purchaseManager above.
        if (mAutomaticIapRestorer != null && mPurchaseManager != null) {
            mAutomaticIapRestorer.restorePaywallPurchases(mPurchaseManager);
        }

        // Publish an IapRestorer for the created purchase manager.
        boolean expectedRestoredSuccessfully = true;
        // Publishes a restorer that expects success, holding the purchase manager, which may be
        // null. The else branch further down replaces it with one that expects failure and has no
        // manager.
        Provider.INSTANCE.getIapRestorer().update(this, new IapRestorer(expectedRestoredSuccessfully, mPurchaseManager));

        // Welcome view. Should be configured after the IAP.
        WelcomeViewPresenter welcomePresenter = null;
        // A welcome presenter exists only when the app config has show-on-launch configurations.
        // Otherwise it stays null and the welcome steps below are skipped.
        if (appConfig != null && appConfig.showOnLaunchConfigurations != null) {
            welcomePresenter = new WelcomeViewPresenter(
                    mAssetPackHtmlProvider,
                    libraryContainerView,
                    WelcomeViewPresenter.Companion.preferences(this),
                    AndroidVersionUtils.legacyPreferences(this),
                    mPurchaseManager,
                    paywallIapContext,
                    newsPaywall,
                    mUserProfile,
                    getLifecycleScope());
        }

        // An effectively final copy, so the lambdas below can capture it.
        final WelcomeViewPresenter finalWelcomePresenter = welcomePresenter;
        // When restoration finds an active subscription, the welcome presenter is told, so it can
        // react to the restored purchase.
        paywallIapContext.setRestoredActiveSubscriptionCallback(() -> {
            if (finalWelcomePresenter != null) {
                finalWelcomePresenter.notifyOnRestoredPurchases();
            }

            // Don't notify them more than once
            paywallIapContext.setRestoredActiveSubscriptionCallback(null);
            return null;
        });

        // Sign in/register/paywall/purchase views.
        // This must happen before navigation coordinator is created.

        PurchaseFlowViewPresenter signInPresenter = null;
        PurchaseFlowViewPresenter registerPresenter = null;
        PurchaseFlowViewPresenter editionsPaywallPresenter = null;
        PurchaseFlowViewPresenter purchasePaywallPresenter = null;
        PurchaseFlowViewPresenterFactory purchaseFlowViewPresenterFactory = null;

        // The purchase-flow presenters need both a paywall and an installed asset pack, because
        // their screens are built from asset pack HTML.
        if (newsPaywall != null && mAssetPackHtmlProvider.getHasAssetPack()) {
            // The sign in, register and paywall UIs are web views built from
            // asset pack HTML by PurchaseFlowViewPresenter.

            signInPresenter = new PurchaseFlowViewPresenter(
                mAssetPackHtmlProvider,
                AssetPackHtmlFile.SignInScreen.INSTANCE,
                libraryContainerView,
                newsPaywall,
                paywallIapContext,
                PurchaseFlowViewPresenterKt.legacyAccessInformation(),
                getLifecycleScope(),
                "");
            // Each presenter gets a PurchaseFlowInteractor that wraps the presenter itself and
            // shares the purchase manager and IAP context. The same pattern repeats for every
            // presenter below.
            signInPresenter.setListener(
                    new PurchaseFlowInteractor(signInPresenter, mPurchaseManager, paywallIapContext, null));

            // Same setup as sign in, but loads the Register HTML.
            registerPresenter = new PurchaseFlowViewPresenter(
                mAssetPackHtmlProvider,
                AssetPackHtmlFile.Register.INSTANCE,
                libraryContainerView,
                newsPaywall,
                paywallIapContext,
                    PurchaseFlowViewPresenterKt.legacyAccessInformation(),
                getLifecycleScope(),
                "");
            registerPresenter.setListener(
                    new PurchaseFlowInteractor(registerPresenter, mPurchaseManager, paywallIapContext, null));

            // The editions paywall is built only when the config has an editions issue metadata
            // URL.
            if (appConfig != null && appConfig.getEditionsIssueMetadataUrl() != null) {
                // Unlike sign in and register, the paywall screens get Single.just("unknown") as
                // access information instead of the legacy value.
                editionsPaywallPresenter = new PurchaseFlowViewPresenter(
                    mAssetPackHtmlProvider,
                    AssetPackHtmlFile.PaywallScreen.INSTANCE,
                    libraryContainerView,
                    newsPaywall,
                    paywallIapContext,
                    Single.just("unknown"),
                    getLifecycleScope(),
                        "");
                editionsPaywallPresenter.setListener(
                        new PurchaseFlowInteractor(editionsPaywallPresenter, mPurchaseManager, paywallIapContext, null));
            }

            // Loads the same PaywallScreen HTML as the editions paywall, but passes the PURCHASE
            // flow type value where the other presenters pass an empty string.
            purchasePaywallPresenter = new PurchaseFlowViewPresenter(
                mAssetPackHtmlProvider,
                AssetPackHtmlFile.PaywallScreen.INSTANCE,
                libraryContainerView,
                newsPaywall,
                paywallIapContext,
                Single.just("unknown"),
                getLifecycleScope(),
                PurchaseFlowType.PURCHASE.getValue());
            purchasePaywallPresenter.setListener(
                    new PurchaseFlowInteractor(purchasePaywallPresenter, mPurchaseManager, paywallIapContext, null));

            // A factory for creating more purchase-flow presenters on demand. It is published
            // through Provider and also given to the NavigationCoordinator.
            purchaseFlowViewPresenterFactory = new PurchaseFlowViewPresenterFactory(
                mAssetPackHtmlProvider,
                libraryContainerView,
                newsPaywall,
                paywallIapContext,
                Single.just("unknown"),
                    mPurchaseManager);
            Provider.INSTANCE.getPurchaseFlowViewPresenterFactory().update(this, purchaseFlowViewPresenterFactory);
        } else {
            // Without a paywall, publish an IapRestorer that has no purchase manager.
            boolean expectedRestoredSuccessfully2024 = false;
            // Replaces the restorer published earlier with one that expects failure and has no
            // purchase manager.
            Provider.INSTANCE.getIapRestorer().update(this, new IapRestorer(expectedRestoredSuccessfully2024, null));
        }

        // Propose to leave a review if appropriate
        ReviewPromptManager reviewPromptManager = mProvider.getReviewPromptManager();
        // Offers the review prompt manager a chance to show its prompt on each creation.
        if (reviewPromptManager != null) {
            reviewPromptManager.opportunityToDisplayPrompt(this);
        }

        // Tab groups and tab configurations for the library views.
        TabGroupConfig[] tabGroups = appConfig != null ? appConfig.tabGroups : null;
        // Tab groups stay null when absent, while the tab configurations fall back to an empty
        // list. Arrays.asList gives a fixed-size list backed by the config array.
        List<TabGroupConfig> tabGroupConfigs = tabGroups != null ? Arrays.asList(tabGroups) : null;

        TabConfiguration[] tabConfigurations = appConfig != null ? appConfig.tabConfigurations : null;
        List<TabConfiguration> tabConfigs =
            (tabConfigurations != null) ? Arrays.asList(tabConfigurations) : new ArrayList<>();
        TabConfiguration[] tabConfigurationsFilteredByTabGroups =
            mUserProfile.getTabConfigurationsFilteredWithTabGroups();
        // The push article provider exists only if the profile returns filtered tab
        // configurations. Otherwise the IntentChecker and UniversalLinkOpener receive null.
        if (tabConfigurationsFilteredByTabGroups != null) {
            mNewsArticleProvider = new PushNewsArticleProvider(tabConfigurationsFilteredByTabGroups);
        }

        // Both the article opener and the section opener factory require a news config. The
        // section opener is built from its section base URL.
        if (appConfig != null && appConfig.newsConfig != null) {
            NewsArticleOpenerController newsArticleOpenerFactory =
                new NewsArticleOpenerController(this, mUserProfile, getLifecycleScope());
            Provider.INSTANCE.getNewsArticleOpenerFactory().update(this, newsArticleOpenerFactory);

            mNewsSectionOpenerFactory = new NewsSectionOpenerController(appConfig.newsConfig.getSectionBaseUrl());
        }


        // Navigation coordinator that is responsible for managing the views.
        // This must happen after both the welcome and paywall view presenters.

        PrivacyPolicyPresenterInterface privacyPolicyPresenter =
                PrivacyPolicyPresenterFactory.INSTANCE.privacyPolicyPresenter(mFragmentPresenter, appConfig);

        FragmentManager fragmentManager = getSupportFragmentManager();

        BottomNavigationView bottomNavigationView = findViewById(R.id.m_bottom_navigation_bar);

        BottomTabBarConfiguration bottomTabBarConfig;
        // Falls back to the default bottom bar configuration when the app config or its bar
        // section is missing.
        if (appConfig != null && appConfig.bottomTabBarConfiguration != null) {
            bottomTabBarConfig = appConfig.bottomTabBarConfiguration;
        } else {
            bottomTabBarConfig = BottomTabBarConfiguration.Companion.defaultConfig();
        }

        // hasIssues is false when there is no app config.
        boolean hasIssues = appConfig != null && appConfig.containsIssues();
        mLibraryViewController = new LibraryViewController(this, fragmentManager,
            bottomNavigationView, bottomTabBarConfig,
            tabConfigs, tabGroupConfigs, hasIssues);
        // Published so that the static goToTab can reach the controller through its Single.
        Provider.INSTANCE.getLibraryViewController().update(this, mLibraryViewController);

        // Receives every presenter built above, including those left null. That is why it has to
        // be created after them.
        mNavigationCoordinator = new NavigationCoordinator(
                privacyPolicyPresenter,
                welcomePresenter,
                signInPresenter,
                registerPresenter,
                editionsPaywallPresenter,
                purchasePaywallPresenter,
                purchaseFlowViewPresenterFactory,
                mFragmentPresenter,
                mUserProfile,
                mProvider.getOauth2LoginManager(),
                this,
                getLifecycleScope());
        Provider.INSTANCE.getNavigationCoordinator().update(this, mNavigationCoordinator);
        // Shows the privacy policy and then the welcome view as soon as creation finishes.
        // onResume repeats this check.
        showInitialViewsFromNavigation();

        // Published only after the navigation coordinator exists.
        Provider.INSTANCE.getFragmentPresenter().update(this, mFragmentPresenter);


        // Sign in/registration busywork and the like
        if (finalWelcomePresenter != null) {
            // Each login state emission gives the welcome presenter a chance to show the welcome
            // view.
            mDisposeBag.add(mProvider.getLoginStateProvider().getLoginState().subscribe((value) -> {
                finalWelcomePresenter.opportuneTimeToDisplayWelcomeView(() -> null);
            }));
        }

        SavedArticlesService savedArticlesService = mProvider.getSavedArticlesService();
        if (savedArticlesService != null) {
            // When saved articles need a login, the sign-in modal opens with an empty user info
            // map. It is skipped after onDestroy.
            Disposable loginRequiredSubscription = savedArticlesService.getLoginRequired().subscribe(unit -> {
                if (mNavigationCoordinator != null) {
                    mNavigationCoordinator.showModalSignInView(new HashMap<>());
                }
            });
            mDisposeBag.add(loginRequiredSubscription);
        }


        // Push notifications
        mNotificationsManager.registerForNotificationPermissionAlert(this);

        PushNotificationsConfiguration pushConfig = mUserProfile.getPushNotificationsConfiguration();
        if (pushConfig != null && pushConfig.getRequestPermissionOnLaunch()) {
            mNotificationsManager.requestNotificationPermission(this);
        }


        // Runs last, once mFragmentPresenter exists, because the books fragment callback presents
        // through it.
        configureBooks();
    }

    @Override
    public void onDestroy() {
        // Disposed first, so no subscription calls into the objects released below.
        mDisposeBag.dispose();
        LibraryAnalytics.INSTANCE.removeActivityLoggers(mActivityId);

        // Each release below is guarded because onCreate may have exited before creating it.
        // Setting the field to null makes later callbacks do nothing.
        if (mPurchaseManager != null) {
            mPurchaseManager.dispose();
            mPurchaseManager = null;
        }

        if (mInAppUpdater != null) {
            mInAppUpdater.onDestroy();
            mInAppUpdater = null;
        }

        // mProvider is null when onCreate finished early, and then there is no registry context to
        // clear.
        if (mProvider != null) {
            mProvider.getAdViewProviderRegistry().updateContext(this, null);
        }

        if (mLibraryViewController != null) {
            mLibraryViewController.onDestroyView();
            mLibraryViewController = null;
        }

        if (mFragmentPresenter != null) {
            mFragmentPresenter.invalidate();
            mFragmentPresenter = null;
        }

        if (mNavigationCoordinator != null) {
            mNavigationCoordinator.invalidate();
            mNavigationCoordinator = null;
        }

        // Stops the indicator from receiving further updates from the shared coordinator, which
        // outlives this activity.
        if (mRemoteDataUpdatingIndicatorController != null) {
            mRemoteDataUpdateCoordinator.removeListener(mRemoteDataUpdatingIndicatorController);
            mRemoteDataUpdatingIndicatorController = null;
        }

        BookLibraryController bookLibraryController = BooksGateway.bookLibraryController();
        if (bookLibraryController != null) {
            bookLibraryController.onDestroyView(this);
        }

        // Gets the activity's StandaloneViewModel and clears it.
        final StandaloneViewModel sharedViewModel = new ViewModelProvider(this).get(StandaloneViewModel.class);
        sharedViewModel.clear();

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skips all resume work if the activity is already finishing, for example after onCreate
        // finished it early.
        if (isFinishing()) {
            return;
        }

        HelperProvider helperProvider = HelperProvider.INSTANCE;
        // Sets the shared flag that the main activity has been shown, if it is not set yet.
        if (!helperProvider.getMainActivityShown().isSet()) {
            helperProvider.getMainActivityShown().set(true);
        }

        // Reads the app config at resume time, not at creation time.
        mTasksAfterCreation.run(() -> checkForNotificationIntent(mUserProfile.getAppConfig()));

        if (mStandaloneAlertPresenter != null) {
            // Shows the app config alert only if onCreate created the presenter.
            mStandaloneAlertPresenter.showAppConfigAlertIfNeeded(mUserProfile);
        }

        // Checks and displays the needed view each time the activity resumes
        showInitialViewsFromNavigation();

        // Checks for in-app updates on every resume, but only when the config enabled the updater.
        if (mInAppUpdater != null) {
            mInAppUpdater.checkForUpdates();
        }
    }

    /**
     * Leaves the bundle empty, to match onCreate, which discards any saved state.
     */
    @Override
    @SuppressLint("MissingSuperCall") // instance state is deliberately not saved
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Every early exit below reports completion through didFinishOpening and returns NOT_HANDLED,
     * as UniversalLinkOpener does, so the caller alone opens the URL elsewhere.
     * Sign in, purchase flow, section navigation and register map to NAVIGATION_HANDLED. Edition
     * and article map to PRESENTED.
     */
    @Override
    public SelectionItemAction tryToOpenUniversalLink(
            String url,
            NavigationSource navigationSource,
            NewsArticleIdentification recommendedArticleIdentification,
            Function1<Boolean, Unit> didFinishOpening) {
        AppConfig appConfig = mUserProfile.getAppConfig();
        if (appConfig == null) {
            didFinishOpening.invoke(true);
            return SelectionItemAction.NOT_HANDLED;
        }

        NewsConfig newsConfig = appConfig.newsConfig;
        if (newsConfig == null) {
            didFinishOpening.invoke(true);
            return SelectionItemAction.NOT_HANDLED;
        }

        String js = newsConfig.getUniversalLinkParserJs();
        if (js == null) {
            didFinishOpening.invoke(true);
            return SelectionItemAction.NOT_HANDLED;
        }

        // Remote articles can be presented only if the news config has a remote articles config;
        // otherwise the opener gets null.
        NewsRemoteArticlePresenter newsRemoteArticlePresenter = null;

        if (newsConfig.getRemoteArticlesConfig() != null) {
            newsRemoteArticlePresenter = new NewsRemoteArticlePresenter(
                    newsConfig.getRemoteArticlesConfig(), getLifecycleScope());
        }

        // Builds an article context only when a recommended article was given. The sign-in and
        // register modals receive it, or null.
        ArticleContext articleContext = null;
        if (recommendedArticleIdentification != null) {
            articleContext =
                    new ArticleContext(recommendedArticleIdentification, navigationSource);
        }

        ArticleContext finalArticleContext = articleContext;

        // A new edition opener for each call, used for edition links.
        EditionBookmarkOpener editionBookmarkOpener = new EditionBookmarkOpener();

        // Unlike the IntentChecker, section links here keep the caller's navigationSource instead
        // of always using UniversalLink.
        UniversalLinkOpener opener = new UniversalLinkOpener(
                js,
                this,
                mNewsArticleProvider,
                mUserProfile,
                (tabId) -> {
                    goToTab(tabId);
                    return Unit.INSTANCE;
                },
                (openSectionUrl) -> {
                    openSectionUrl(openSectionUrl, navigationSource);
                    return Unit.INSTANCE;
                },
                (userInfo) -> {
                    if (mNavigationCoordinator != null) {
                        mNavigationCoordinator.showModalSignInView(userInfo, finalArticleContext);
                    }
                    return Unit.INSTANCE;
                },
                (userInfo) -> {
                    if (mNavigationCoordinator != null) {
                        mNavigationCoordinator.showModalRegisterUserView(userInfo, finalArticleContext);
                    }
                    return Unit.INSTANCE;
                },
                (userInfo) -> {
                    if (mNavigationCoordinator != null) {
                        mNavigationCoordinator.showIapPaywallView(userInfo);
                    }
                    return Unit.INSTANCE;
                },
                (editionOpeningInfo) -> {
                    editionBookmarkOpener.openIssue(editionOpeningInfo);
                    return Unit.INSTANCE;
                },
                (articleAsset) -> {
                    openAssetWebViewFragment(articleAsset);
                    return Unit.INSTANCE;
                },
                (uri, source) -> {
                    openAssetWebView(uri, source);
                    return Unit.INSTANCE;
                },
                (feedUrl) -> {
                    openPodcastSeries(feedUrl);
                    return Unit.INSTANCE;
                },
                (rssUrl) -> {
                    openPodcastEpisode(rssUrl);
                    return Unit.INSTANCE;
                },
                newsRemoteArticlePresenter
        );
        // didFinishOpening is passed on to the opener, which reports completion on these paths.
        final UniversalLinkAction action = opener.tryToOpenUniversalLink(
                url,
                navigationSource,
                didFinishOpening);
        // The opener is invalidated as soon as it returns its action.
        opener.invalidate();
        // Maps the opener's result. For example, ARTICLE_PRESENTED becomes PRESENTED and
        // SECTION_NAVIGATION becomes NAVIGATION_HANDLED.
        switch (action) {
            case SIGN_IN:
            case PURCHASE_FLOW:
            case SECTION_NAVIGATION:
            case REGISTER_USER:
                return SelectionItemAction.NAVIGATION_HANDLED;
            case EDITION_PRESENTED:
            case ARTICLE_PRESENTED:
                return SelectionItemAction.PRESENTED;
            case NOT_HANDLED:
                return SelectionItemAction.NOT_HANDLED;
        }
        // Reached only for an action constant the switch does not list. It throws instead of
        // returning a default.
        throw new IncompatibleClassChangeError();
    }

}
