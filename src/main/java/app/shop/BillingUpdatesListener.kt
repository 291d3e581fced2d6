/*
 * Listener contract for receiving updated entitlement lists from BillingManager.
 */
package app.shop

import entitlements.Entitlement

/**
 * BillingManager calls this on the main dispatcher after purchase or detail updates.
 */
interface BillingUpdatesListener {
    fun onSkuItemsChanged(items: List<Entitlement>)
}
