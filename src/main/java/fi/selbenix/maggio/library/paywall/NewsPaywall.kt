/*
 * Works out which access state applies to a news feed article by combining the article's required
 * entitlements and metered flag with the user's current entitlements, the entitlements in the JWT,
 * and a per-publisher meter of free articles. Callers read a state through accessStateForArticle,
 * or as a short string through accessHtmlContextStateForArticle, and spend a free article through
 * requestMeteredAccessToArticle. A free article is spent only when the computed state is
 * CanBeAccessedViaMeteredPaywall. Article listeners and global state listeners are held by weak
 * reference and are told about changes when the JWT stream emits, when the meter's period changes,
 * after a free article is used, and after a debug reset. The companion builds the meter with
 * shared-preferences storage, a normal clock and a handler-based timer.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.NormalClock
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.Jwt
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import java.lang.ref.WeakReference
import java.util.Date

/**
 * Handles the metered paywall of news articles. Knows whether the user has access to each article.
 */
class NewsPaywall(
    val meter: NewsPaywallMeter,
    private val articleFeedArticleSingle: (NewsArticle) -> Single<NewsArticleFeedArticle>,
    private val entitlementsProvider: EntitlementsProvider,
    private val disposeBag: CompositeDisposable
) {
    /**
     * Listeners keyed by article identification. They are held weakly, so registering does not
     * keep a listener alive; cleared references are skipped when notifying but stay in the set.
     */
    private var articleListeners: MutableMap<NewsArticleIdentification, MutableSet<WeakReference<NewsPaywallArticleAccessStateListener>>> =
        mutableMapOf()

    /**
     * Global listeners, told that counters or texts may have changed, not which article did.
     */
    private var stateListeners: MutableSet<WeakReference<NewsPaywallStateListener>> =
        mutableSetOf()

    val getAccessText: String?
        get() {
            return meter.getAccessText
        }

    val numberOfUsedFreeArticles: Int
        get() {
            return meter.numberOfUsedFreeArticles()
        }

    val numberOfRemainingFreeArticles: Int
        get() {
            return meter.numberOfRemainingFreeArticles()
        }

    val numberOfFreeArticlesForPeriod: Int
        get() {
            return meter.freeArticlesPerPeriod
        }

    val remainingFreeArticlesStateText: String
        get() {
            return meter.remainingFreeArticlesStateText
        }


    /**
     * Both triggers re-notify every article listener and every state listener, because a new token
     * or a new meter period can change the state of any article. The JWT subscription lives until
     * disposeBag is disposed.
     */
    init {
        entitlementsProvider.jwtObservable
            .subscribeBy(onNext = {
                notifyAllListenersOfChangedArticleStates()
                notifyAllStateListenersDidChangeState()
            }).disposeIn(disposeBag)

        meter.setPeriodChangeListener({
            notifyAllListenersOfChangedArticleStates()
            notifyAllStateListenersDidChangeState()
        })
    }

    /**
     * Collapses the states into three strings. For example, MeteredPaywallFull gives "metered" and
     * NeedsPremiumAccessWithPaywallOverlay gives "no_access".
     */
    private fun accessHtmlContextStateWithAccessState(state: NewsArticleAccessState): String {
        when (state) {
            is NewsArticleAccessState.Unknown -> return "unknown"
            is NewsArticleAccessState.NeedsPremiumAccessWithPaywallOverlay -> return "no_access"
            is NewsArticleAccessState.NeedsPremiumAccess -> return "no_access"
            is NewsArticleAccessState.HasAccess -> return "access"
            is NewsArticleAccessState.NoAccess -> return "no_access"
            is NewsArticleAccessState.CanBeAccessedViaMeteredPaywall -> return "metered"
            is NewsArticleAccessState.MeteredPaywallNeedsEntitlements -> return "metered"
            is NewsArticleAccessState.MeteredPaywallFull -> return "metered"
        }
    }

    /**
     * Example: the article needs ["premium"] and is metered, and the user lacks premium. The meter
     * config requires ["reg"] and the JWT holds "reg". The publisher is not yet counted and free
     * articles remain, so the result is CanBeAccessedViaMeteredPaywall.
     */
    private fun accessState(article: NewsArticleFeedArticle): NewsArticleAccessState {
        val requiredEntitlements = article.accessEntitlements
        // A null or empty entitlement list makes the article free, whatever its metered flag.
        if (requiredEntitlements.isNullOrEmpty()) {
            return NewsArticleAccessState.HasAccess(NewsArticleAccessSource.Free)
        } else {
            if (article.metered == true) {
                // Holding a required entitlement wins before the meter is consulted.
                findAccessState(requiredEntitlements)?.let {
                    return it
                }

                var hasMeteredAccess = true
                // An empty meter requirement lets every user use the meter. When the JWT is
                // absent, the entitlement set is empty, so a non-empty requirement yields
                // NoAccess.
                if (meter.meterConfig.requiredEntitlements.isNotEmpty()) {
                    val jwtEntitlements =
                        entitlementsProvider.jwt?.let { Jwt(it).entitlements }.orEmpty()
                    hasMeteredAccess =
                        meter.meterConfig.requiredEntitlements.any { it in jwtEntitlements }
                }
                if (hasMeteredAccess) {
                    // The meter is checked by publisherId, so a publisher that has already been
                    // counted opens without spending another free article.
                    if (meter.hasAccessTo(article.publisherId)) {
                        return NewsArticleAccessState.HasAccess(NewsArticleAccessSource.Meter)
                    } else if (meter.areAllFreeArticlesUsed) {
                        // When showFullPaywallWhenAllArticlesUsed is false, the result is
                        // MeteredPaywallFull; when it is true, the result is NeedsPremiumAccess.
                        return if (!meter.meterConfig.showFullPaywallWhenAllArticlesUsed) {
                            NewsArticleAccessState.MeteredPaywallFull
                        } else {
                            NewsArticleAccessState.NeedsPremiumAccess
                        }
                    } else {
                        return NewsArticleAccessState.CanBeAccessedViaMeteredPaywall
                    }
                } else {
                    return NewsArticleAccessState.NoAccess
                }

            } else {
                // Article requires accessEntitlements, but is not metered
                val state = findAccessState(requiredEntitlements)
                return if (state != null) {
                    state
                } else {
                    // Both outcomes map to "no_access" in the HTML string; they differ only in the
                    // state returned.
                    if (article.prefersOverlayPaywall) {
                        NewsArticleAccessState.NeedsPremiumAccessWithPaywallOverlay
                    } else {
                        NewsArticleAccessState.NeedsPremiumAccess
                    }
                }
            }
        }
    }

    /**
     * Returns HasAccess with source Entitlements for the first current entitlement found in the
     * required list. Returns null when none match, including when the user holds no entitlements.
     */
    private fun findAccessState(requiredEntitlements: List<String>): NewsArticleAccessState? {
        entitlementsProvider.currentEntitlements.forEach {
            if (it in requiredEntitlements) {
                return NewsArticleAccessState.HasAccess(NewsArticleAccessSource.Entitlements)
            }
        }
        return null
    }

    private fun notifyAllListenersOfChangedArticleStates() {
        val identifications = articleListeners.keys
        for (identification in identifications) {
            notifyDidChangeAccessState(identification)
        }
    }

    private fun notifyAllStateListenersDidChangeState() {
        for (stateListener in stateListeners) {
            stateListener.get()?.newsPaywallDidChangeState(this)
        }
    }

    private fun notifyDidChangeAccessState(identification: NewsArticleIdentification) {
        articleListeners[identification]?.forEach {
            it.get()?.newsPaywallDidChangeAccessState(this, identification)
        }
    }

    /**
     * States other than CanBeAccessedViaMeteredPaywall are ignored. The meter is checked again
     * because the state passed in may have been computed before the meter filled.
     */
    private fun requestMeteredAccessWithState(
        state: NewsArticleAccessState,
        identification: NewsArticleIdentification
    ) {
        when (state) {
            is NewsArticleAccessState.CanBeAccessedViaMeteredPaywall -> {
                // if we get a request for full paywall here, the answer is a clear "no"
                if (meter.areAllFreeArticlesUsed) {
                    Log.debug("Trying to get request access for article when metered paywall is full: $identification")
                    return
                }

                meter.useFreeArticle(identification.publisherId)
                // If this use took the last free article, every metered article changes state, so
                // all article listeners are notified; otherwise only this article's listeners are.
                if (meter.areAllFreeArticlesUsed) {
                    notifyAllListenersOfChangedArticleStates()
                } else {
                    notifyDidChangeAccessState(identification)
                }
                notifyAllStateListenersDidChangeState()
            }

            else -> return
        }
    }

    /**
     * A null article gives "unknown" without computing any state.
     */
    fun accessHtmlContextStateForArticle(article: NewsArticleFeedArticle?): Single<String> {
        if (article != null) {
            val accessState = accessStateForArticle(article)
            return accessState.map { accessHtmlContextStateWithAccessState(it) }
        }
        return Single.just("unknown")
    }

    /**
     * The state is computed synchronously and wrapped in an already-completed Single.
     */
    fun accessStateForArticle(article: NewsArticleFeedArticle): Single<NewsArticleAccessState> {
        val accessState = accessState(article)
        return Single.just(accessState)
    }

    fun addArticleListener(
        listener: NewsPaywallArticleAccessStateListener,
        article: NewsArticleIdentification
    ) {
        // Gets the set for this article or starts a new one. Duplicate registrations add a second
        // weak reference, because each WeakReference is a separate object.
        val listenerSet = articleListeners[article] ?: mutableSetOf()
        listenerSet.add(WeakReference(listener))
        articleListeners[article] = listenerSet
    }

    fun addStateListener(listener: NewsPaywallStateListener) {
        stateListeners.add(WeakReference(listener))
    }

    fun debug_resetMeter() {
        meter.debug_resetMeter()
        notifyAllListenersOfChangedArticleStates()
        notifyAllStateListenersDidChangeState()
    }

    /**
     * True when the article's publisher already has metered access recorded, meaning a free
     * article was spent on it.
     */
    fun paymeterConsumedByArticle(article: NewsArticleIdentification): Boolean {
        return meter.hasAccessTo(article.publisherId)
    }

    fun removeStateListener(listener: NewsPaywallStateListener) {
        // Removes every reference whose referent equals the listener. Cleared references are not
        // matched here.
        this.stateListeners.removeIf { it.get() == listener }
    }

    fun requestMeteredAccessToArticle(article: NewsArticleFeedArticle) {
        // The subscription is added to disposeBag; the identification is built from the same
        // article that was passed in.
        accessStateForArticle(article).subscribeBy(
            onSuccess = { state: NewsArticleAccessState ->
                requestMeteredAccessWithState(
                    state,
                    NewsArticleIdentification(article)
                )
            }).disposeIn(disposeBag)
    }

    companion object {
        fun create(
            context: Context,
            config: NewsPaywallMeterConfig,
            articleFeedArticleSingle: (NewsArticle) -> Single<NewsArticleFeedArticle>,
            entitlementsProvider: EntitlementsProvider,
            disposeBag: CompositeDisposable
        ): NewsPaywall {
            // The fourth argument is the factory the meter uses to run a function at a given date.
            val meter = NewsPaywallMeter(
                config,
                SharedPreferencesMeterDataStore(context),
                NormalClock(),
                { fireDate, runnerFunc -> createScheduledRunner(fireDate, runnerFunc) }
            )
            return NewsPaywall(meter, articleFeedArticleSingle, entitlementsProvider, disposeBag)
        }

        private fun createScheduledRunner(
            fireDate: Date,
            runnerFunc: () -> Unit
        ): ScheduledRunner {
            // Delay is the fire date minus now. For example, a fire date 5000 ms ahead gives 5000;
            // a date in the past gives a negative value.
            val delayInMilliseconds = fireDate.time - Date().time
            val timer = HandlerRunner()
            timer.schedule(delayInMilliseconds, runnerFunc)
            return timer
        }
    }
}
