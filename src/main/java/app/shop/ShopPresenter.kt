/*
 * Drives the shop screen. onPreCreate restores state, picks the items to show, builds the adapter
 * and list, and registers a billing listener that onDestroy removes. A purchase click sets
 * purchaseInitiated, and the next items update then finishes the activity. The flag is kept in the
 * instance state, so a recreated screen still closes after the purchase.
 */
package app.shop

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.audio.Analytics
import entitlements.Entitlement
import entitlements.PlayStoreLink
import app.recording.ui.TopSpacingDecoration
import app.entitlement.EntitlementService
import app.ui.helpers.AppUtils
import audiorec.com.gui.billing.ShopActivity
import app.drawer.ActivityPresenter
import com.audioRec.R

class ShopPresenter(activity: ShopActivity) : ActivityPresenter<ShopActivity>(activity) {
    private lateinit var adapter: ShopAdapter
    private lateinit var billingManager: BillingManager
    private var recyclerView: RecyclerView? = null
    private val purchaseListener = PurchaseListener()
    private var purchaseInitiated = false

    override fun onPreCreate(savedInstanceState: Bundle?) {
        // Runs first, so the flag from before recreation is in place before the listener is
        // registered; with no saved state or no saved key it is false.
        restoreState(savedInstanceState)
        billingManager = EntitlementService.get(activity).billingManager
        val shopList = activity.intent.getStringArrayExtra("shop_list")
        billingManager.addListener(purchaseListener)
        // When the intent carries "shop_list", only items whose sku is in that array are shown, in
        // billing order; without it every item is shown. An empty array shows nothing.
        val items = (if (shopList != null)
            billingManager.getSkuItems().filter { item -> shopList.contains(item.sku) }
        else billingManager.getSkuItems())

        activity.findViewById<View>(R.id.closeButton)
            .setOnClickListener { activity.finish() }
        adapter = ShopAdapter(items, object : SkuItemCallback {
            override fun onSkuItemClicked(item: Entitlement) {
                // Play Store link entries open the store and leave the flag unset, so they never
                // close the shop.
                if (item is PlayStoreLink) {
                    AppUtils.openPlayStore(activity)
                } else {
                    purchaseInitiated = true
                    billingManager.launchPurchaseFlow(activity, item)
                }
            }
        })

        val recyclerView: RecyclerView = activity.findViewById(R.id.recyclerView)
        setupRecyclerView(recyclerView)
    }

    override fun onDestroy() {
        billingManager.removeListener(purchaseListener)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(KEY_PURCHASE_INITIATED, purchaseInitiated)
    }

    private fun restoreState(savedInstanceState: Bundle?) {
        purchaseInitiated = savedInstanceState?.getBoolean(KEY_PURCHASE_INITIATED) ?: false
    }

    private fun setupRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        recyclerView.layoutManager = LinearLayoutManager(activity)
        val spacing: Int = Analytics.dpToPx(16f, activity).toInt()
        recyclerView.addItemDecoration(TopSpacingDecoration(spacing))
        recyclerView.adapter = adapter
    }

    companion object {
        private const val KEY_PURCHASE_INITIATED = "purchase_initiated"
    }

    private inner class PurchaseListener : BillingUpdatesListener {
        override fun onSkuItemsChanged(skuItems: List<Entitlement>) {
            // Close the shop once a purchase started here has updated the items.
            if (purchaseInitiated) {
                purchaseInitiated = false
                if (!activity.isDestroyed && !activity.isFinishing) {
                    activity.finish()
                }
            }
            // Runs whether or not the shop is closing, and rebinds the rows from the list the
            // adapter was built with.
            adapter.notifyDataSetChanged()
        }
    }
}
