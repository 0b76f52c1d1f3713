package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.UserProfile
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * The store purchases of the current user, which the entitlements service is told about. Play
 * Billing is the record: the purchase manager hands over what it restores or buys.
 */
object UserProfilePurchasedProductsGateway {
    private var userProfile: UserProfile? = null
    private val subject = BehaviorSubject.createDefault(emptyList<PurchasedProduct>())

    /**
     * A new configuration starts with no purchases until the store is asked again.
     */
    fun configure(userProfile: UserProfile) {
        this.userProfile = userProfile
        subject.onNext(emptyList())
    }

    val purchasedProducts: List<PurchasedProduct>
        get() = subject.value.orEmpty()

    /**
     * Emits the purchases now and on every change.
     */
    val purchasedProductsObservable: Observable<List<PurchasedProduct>>
        get() = subject.distinctUntilChanged()

    fun update(purchases: List<PurchasedProduct>) {
        subject.onNext(purchases)
    }
}
