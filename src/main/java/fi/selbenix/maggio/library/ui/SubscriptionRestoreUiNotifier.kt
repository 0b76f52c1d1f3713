/*
 * Decides whether to show a short toast after a purchase restore and which message it carries. A
 * restore counts as background when the optional restorer's flag is set. notifyUserIfNeeded reads
 * that flag and resets it, so one set flag silences at most one call. Background restores that
 * fail or find no subscriptions stay silent. Other calls post an error, nothing-to-restore or
 * restored message through the shared toast poster.
 */
package fi.selbenix.maggio.library.ui

import android.content.res.Resources
import android.widget.Toast
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.ForegroundToastPoster

class SubscriptionRestoreUiNotifier
    @JvmOverloads
    constructor(
        private val resources: Resources,
        private val automaticIapRestorer: AutomaticIapRestorer? = null,
    ) {
        private val toastPoster: ForegroundToastPoster = Provider.static.toastPoster

        fun notifyUserIfNeeded(
            inAppPurchases: InAppPurchaseDescriptions?,
            didFail: Boolean,
        ) {
            val isBackgroundRestoration = automaticIapRestorer != null && automaticIapRestorer.restoringPaywallPurchasesAutomatically
            // Resetting before either early return means the next call counts as user-started
            // unless the flag is set again.
            automaticIapRestorer?.restoringPaywallPurchasesAutomatically = false

            if (isBackgroundRestoration && didFail) {
                return
            }

            // Null descriptions or null subscriptions count as no purchases.
            val hasPurchases = inAppPurchases?.subscriptions?.isNotEmpty() == true
            if (!hasPurchases && isBackgroundRestoration) {
                return
            }

            // Failure is checked first, so didFail true with subscriptions present still shows the
            // error text.
            val text: String =
                if (didFail) {
                    resources.getString(R.string.ui_detail_error_restore)
                } else if (!hasPurchases) {
                    resources.getString(R.string.ui_no_subscription_to_restore)
                } else {
                    resources.getString(R.string.ui_subscription_restored)
                }

            toastPoster.post(text, Toast.LENGTH_SHORT)
        }
    }
