package fi.selbenix.maggio.library.entitlements

import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.coroutines.UrlAsyncFactory
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Asks the entitlements service for the user's JWT with the user's token and store purchases, and
 * keeps the answer in the token gateway. A new set of purchases starts a refresh.
 */
class EntitlementsProvider(
    private val entitlementsEndpoint: EntitlementsEndpoint,
    private val urlAsyncFactory: UrlAsyncFactory,
    private val tokenGateway: TokenGateway,
    private val purchasedProductsGateway: UserProfilePurchasedProductsGateway,
    private val gson: Gson,
    private val analyticsDataStore: EntitlementsAnalyticsDataStore,
    private val refreshEntitlementsInBackground: () -> Boolean,
    private val scope: CoroutineScope,
) {
    private val entitlementsUpdateSubject = PublishSubject.create<EntitlementsUpdate>()
    private val analyticsDataSubject = BehaviorSubject.create<Map<String, Any>>()
    private val adDataSubject = BehaviorSubject.create<Map<*, *>>()
    private val unauthorizedResponseSubject = PublishSubject.create<Unit>()
    private var refreshJob: Job? = null
    private var refreshAgain = false

    init {
        analyticsDataStore.analyticsData?.let { analyticsDataSubject.onNext(it) }
        // The first value is the current list; only later purchases need a refresh.
        purchasedProductsGateway.purchasedProductsObservable.skip(1).subscribe {
            refreshEntitlementsIgnoringExpiry()
        }
    }

    /**
     * One value per finished refresh.
     */
    val entitlementsUpdate: Observable<EntitlementsUpdate>
        get() = entitlementsUpdateSubject

    val analyticsDataObservable: Observable<Map<String, Any>>
        get() = analyticsDataSubject

    val adDataObservable: Observable<Map<*, *>>
        get() = adDataSubject

    /**
     * Emits when the service answers HTTP 401: the user's token is no longer accepted.
     */
    val unauthorizedResponseObservable: Observable<Unit>
        get() = unauthorizedResponseSubject

    val jwtObservable: Observable<Optional<String>>
        get() = tokenGateway.tokenObservable

    val jwt: String?
        get() = tokenGateway.token

    /**
     * The entitlements of the JWT; none once it has expired.
     */
    val currentEntitlements: Iterable<String>
        get() {
            val token = jwt ?: return emptyList()
            val parsed = Jwt(token)
            val expiry = parsed.expiryDate
            if (expiry != null && !expiry.after(Date())) {
                return emptyList()
            }
            return parsed.entitlements.orEmpty()
        }

    /**
     * Starts a refresh, or one more after the running one. Returns false when no refresh may run now (in the
     * background with background refreshes off), so no update will follow.
     */
    fun refreshEntitlementsIgnoringExpiry(): Boolean {
        if (!refreshEntitlementsInBackground()) {
            return false
        }
        if (refreshJob?.isActive == true) {
            // The running request may lack the latest token or purchases.
            refreshAgain = true
            return true
        }
        refreshJob = scope.launch {
            do {
                refreshAgain = false
                refresh()
            } while (refreshAgain)
        }
        return true
    }

    private suspend fun refresh() {
        val purchaseTokens = purchasedProductsGateway.purchasedProducts.map { it.purchaseToken }
        val update = try {
            val response = urlAsyncFactory.makeMemory(entitlementsEndpoint.request(tokenGateway.token, purchaseTokens))
            when (response.statusCode) {
                200 -> {
                    val entitlements = gson.fromJson(String(response.bytes, Charsets.UTF_8), EntitlementsResponse::class.java)
                    tokenGateway.token = entitlements.token
                    entitlements.analyticsData?.let { data ->
                        val analyticsData = data.entries
                            .mapNotNull { (key, value) -> if (key != null && value != null) key.toString() to value else null }
                            .toMap()
                        analyticsDataStore.analyticsData = analyticsData
                        analyticsDataSubject.onNext(analyticsData)
                    }
                    entitlements.adData?.let { adDataSubject.onNext(it) }
                    EntitlementsUpdate.Success(entitlements.token)
                }
                401 -> {
                    unauthorizedResponseSubject.onNext(Unit)
                    EntitlementsUpdate.Failure(IllegalStateException("Entitlements request unauthorized"))
                }
                else -> EntitlementsUpdate.Failure(IllegalStateException("Entitlements request failed: HTTP ${response.statusCode}"))
            }
        } catch (e: Exception) {
            Log.warn(e)
            EntitlementsUpdate.Failure(e)
        }
        entitlementsUpdateSubject.onNext(update)
    }
}
