/*
 * Restores in-app purchases through the purchase manager when the news paywall is enabled;
 * otherwise it shows a long toast with the restore-error string.
 */
package fi.selbenix.maggio.library.billing.operations

import android.app.Activity
import android.content.Context
import android.widget.Toast
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.standalone.R

class IapRestorer(
    private val isNewsPaywallEnabled: Boolean,
    private val purchaseManager: PurchaseManager?,
) {
    fun restorePurchases(activity: Activity) {
        if (isNewsPaywallEnabled) {
            // If the paywall is enabled but no manager was supplied, this call does nothing.
            purchaseManager?.restorePurchases()
        } else {
            showRestoreError(activity = activity, context = activity)
        }
    }

    private fun showRestoreError(activity: Activity, context: Context) {
        Toast.makeText(
            context,
            activity.getString(R.string.ui_detail_error_restore),
            Toast.LENGTH_LONG,
        ).show()
    }
}
