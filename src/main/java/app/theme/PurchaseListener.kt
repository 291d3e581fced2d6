/*
 * Handles billing updates for the theme screen: once the shop sheet was opened, the first
 * Subscription item clears shopOpened, and if purchased hides the buy buttons and recreates the
 * activity.
 */
package app.theme

import entitlements.Entitlement
import entitlements.Subscription
import app.shop.BillingUpdatesListener

internal class PurchaseListener(private val controller: ThemeController): BillingUpdatesListener {

    override fun onSkuItemsChanged(items: List<Entitlement>) {
        if (controller.shopOpened) {

            items.find { it is Subscription }?.let {
                controller.shopOpened = false

                if (it.isPurchased) {
                    controller.hideBuyButtons()

                    controller.activity.recreate()
                }
            }
        }
    }
}
