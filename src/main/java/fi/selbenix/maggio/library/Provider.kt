/*
 * Acts as a process-wide registry in which each dependency sits in a wrapper that callers read or
 * observe. The async provider is mirrored into asyncWrapper so that asyncSingle and
 * asyncOptionalSingle can derive values from it.
 */
package fi.selbenix.maggio.library

import android.content.Context
import androidx.core.view.WindowInsetsCompat
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderActivityLifecycleCurrentValueWrapper
import fi.selbenix.common.promise.ProviderCurrentValueWrapper
import fi.selbenix.common.promise.ProviderSingleOptionalWrapper
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.promise.nonNullSingle
import fi.selbenix.maggio.library.billing.operations.IapRestorer
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.news.NewsArticleOpenerFactory
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.ui.FragmentPresenter
import fi.selbenix.maggio.library.ui.LibraryViewController
import fi.selbenix.maggio.library.ui.NavigationCoordinator
import fi.selbenix.maggio.library.util.IUniversalLinkOpener
import fi.selbenix.maggio.library.util.PicassoProvider
import io.reactivex.Single
import kotlinx.coroutines.CoroutineScope
import org.chromium.net.CronetEngine

object Provider {
    /**
     * Assigning here publishes the provider to asyncWrapper; null is forwarded too, as
     * Optional(null).
     */
    var async: AsyncProvider? = null
        set(value) {
            // The backing field is written before the wrapper update, so code reacting to that
            // update reads the new value through async.
            field = value
            asyncWrapper.update(Optional(value))
        }
    /**
     * Must be assigned before its first read, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var static: StaticProvider

    val adManager = ProviderSingleWrapper<AdManager>()
    val editionsStandalone = ProviderSingleOptionalWrapper<EditionsStandalone>()
    val bookLibraryController = ProviderSingleOptionalWrapper<BookLibraryController>()
    val sharedCronetEngine = ProviderSingleWrapper<CronetEngine>()
    val picasso = ProviderSingleWrapper<PicassoProvider>()
    val newsCache = ProviderSingleOptionalWrapper<NewsCache>()

    /**
     * Activity-bound objects use the activity-lifecycle current-value wrapper, unlike the Single
     * wrappers above.
     */
    val activityScope = ProviderActivityLifecycleCurrentValueWrapper<CoroutineScope>()
    val newsArticleOpenerFactory = ProviderActivityLifecycleCurrentValueWrapper<NewsArticleOpenerFactory>()
    val universalLinkOpener = ProviderActivityLifecycleCurrentValueWrapper<IUniversalLinkOpener>()
    val fragmentPresenter = ProviderActivityLifecycleCurrentValueWrapper<FragmentPresenter>()
    val purchaseFlowViewPresenterFactory = ProviderActivityLifecycleCurrentValueWrapper<PurchaseFlowViewPresenterFactory>()
    val libraryViewController = ProviderActivityLifecycleCurrentValueWrapper<LibraryViewController>()
    val navigationCoordinator = ProviderActivityLifecycleCurrentValueWrapper<NavigationCoordinator>()
    val uiContext = ProviderActivityLifecycleCurrentValueWrapper<Context>()
    val iapRestorer = ProviderActivityLifecycleCurrentValueWrapper<IapRestorer>()
    val windowInsets = ProviderActivityLifecycleCurrentValueWrapper<WindowInsetsCompat>()

    /**
     * Fed by the async setter, so assign async rather than updating this directly, keeping both in
     * step.
     */
    val asyncWrapper = ProviderCurrentValueWrapper<Optional<AsyncProvider>>()
    /**
     * block runs inside map, so it is evaluated when a provider is emitted and not at call time.
     * Its result is wrapped, so a null return becomes an Optional instead of a failing map.
     */
    fun <T> asyncOptionalSingle(block: AsyncProvider.() -> T?): Single<Optional<T>> =
        asyncWrapper.nonNullSingle().map { provider -> Optional(block(provider)) }
    /**
     * A null from block reaches map unwrapped, which RxJava rejects with an error, so use this
     * only for non-null results.
     */
    fun <T> asyncSingle(block: AsyncProvider.() -> T): Single<T> =
        asyncWrapper.nonNullSingle().map { provider -> block(provider) }
}
