package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.event.LibraryAnalytics
import io.reactivex.disposables.CompositeDisposable

/**
 * The user's access level, added to the analytics attributes on every JWT change: "entitled" with
 * any current entitlement, "metered" while free articles remain, else "free".
 */
class AccessLevelAnalytics(
    private val entitlementsProvider: EntitlementsProvider,
    private val newsPaywall: NewsPaywall?,
    disposeBag: CompositeDisposable,
) {
    init {
        entitlementsProvider.jwtObservable.subscribeBy(onNext = {
            LibraryAnalytics.addExternalAttributes(mapOf("access_level" to accessLevel))
        }).disposeIn(disposeBag)
    }

    val accessLevel: String
        get() = when {
            entitlementsProvider.currentEntitlements.any() -> "entitled"
            newsPaywall != null && newsPaywall.numberOfRemainingFreeArticles > 0 -> "metered"
            else -> "free"
        }
}
