package app.theme

import app.entitlement.Entitlement
import app.entitlement.Subscription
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
