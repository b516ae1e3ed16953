/*
 * Receives Play Billing purchase updates and, for each purchase in the purchased state, marks the
 * app registered both in memory and in the stored preferences, then acknowledges it if that has
 * not been done. billingClient and SettingsStore.prefs are lateinit, so both must be assigned
 * before such a purchase arrives or the access throws.
 */
package core

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import kotlinx.coroutines.flow.MutableStateFlow

object BillingManager : PurchasesUpdatedListener {
    val purchased = MutableStateFlow(false)
    lateinit var billingClient: BillingClient

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        // Any non-OK result, such as a user cancel, changes nothing.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) return
        purchases.orEmpty().filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.forEach { purchase ->
            purchased.value = true
            SettingsStore._isRegistered.value = true
            SettingsStore.prefs.edit().putBoolean("is_registered", true).apply()
            if (!purchase.isAcknowledged) {
                billingClient.acknowledgePurchase(
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build(),
                ) { }
            }
        }
    }
}
