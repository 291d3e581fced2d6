/*
 * Connects to Google Play Billing, keeps the Entitlement objects held by SkuCache in step with the
 * store, and passes them to registered listeners. The constructor opens the connection, and once
 * setup succeeds it queries owned purchases and product details. Later work goes through
 * runWhenConnected, which reconnects first if the link dropped. Results of a billing flow arrive
 * in onPurchasesUpdated, which checks each purchase's signature, starts acknowledgement where
 * needed and sets flags on the cached entitlements. Listeners are then notified on the main
 * dispatcher.
 */
package app.shop

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.Log
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryPurchasesAsync
import com.audioRec.R
import entitlements.Entitlement
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@SuppressLint("StaticFieldLeak")
class BillingManager(context: Context, billingUpdatesListener: BillingUpdatesListener) : PurchasesUpdatedListener {
    private val billingClient: BillingClient
    /**
     * Set true only after a setup result of 0 and back to false on disconnect. It decides whether
     * runWhenConnected runs its work at once or reconnects first.
     */
    private var connected = false
    /**
     * Starts with the constructor's listener. addListener and removeListener change it, and
     * notifyListeners iterates it.
     */
    private val listeners = mutableListOf<BillingUpdatesListener>().apply { add(billingUpdatesListener) }
    /**
     * SupervisorJob keeps one failing coroutine from cancelling the others launched on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob())
    private val skuCache = SkuCache(context)
    /**
     * Taken once at construction, and getSkuItems returns this same list.
     */
    private val skuItems: List<Entitlement> = skuCache.getAll()

    init {
        // Registering this object as the listener routes launchBillingFlow results to
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build()
        // The refresh runs only if setup succeeds; on failure nothing here retries it.
        startConnection(Runnable { refreshAll() })
    }

    private fun refreshAll() {
        queryPurchases()
        querySkuDetails()
    }

    private fun startConnection(runnable: Runnable) {
        billingClient.startConnection(
            object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    // 0 is OK. Any other code leaves connected false and drops the pending
                    // runnable.
                    if (result.responseCode == 0) {
                        connected = true
                        runnable.run()
                    }
                }

                override fun onBillingServiceDisconnected() {
                    connected = false
                }
            })
    }

    /**
     * When disconnected, the runnable is handed to a new connection attempt and runs only after
     * successful setup.
     */
    private fun runWhenConnected(runnable: Runnable) = if (connected) runnable.run() else startConnection(runnable)

    private fun handlePurchase(purchase: Purchase) {
        val purchaseData = purchase.originalJson
        val purchaseSignature = purchase.signature
        // The signature is checked before acknowledging or touching any flags, so an unverified
        // purchase leaves the cache unchanged.
        if (!verifyPurchase(purchaseData, purchaseSignature)) {
            Log.i(TAG, "Got a purchase: $purchase; but signature is bad. Skipping...")
            return
        }

        Log.d(TAG, "Got a verified purchase: $purchase")
        if (!purchase.isAcknowledged) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
            GlobalScope.launch {
            }

            // Acknowledgement runs in the background on IO. The acknowledged flag set below
            // reflects the purchase as received, before this call completes.
            scope.launch(Dispatchers.IO) { billingClient.acknowledgePurchase(acknowledgePurchaseParams.build()) }
        }

        purchase.skus.forEach { skuId: String ->
            val skuEntitlement = skuCache.getById(skuId)
            if (skuEntitlement != null) {
                // State 1 is PURCHASED, so a pending purchase (state 2) sets purchased to false.
                skuEntitlement.purchased = purchase.purchaseState == 1
                skuEntitlement.acknowledged = purchase.isAcknowledged
            }
        }
    }

    /**
     * Only called inside launches on Dispatchers.Main, so listeners run on the main thread.
     */
    private fun notifyListeners(result: List<Entitlement>) {
        listeners.forEach {
            it.onSkuItemsChanged(result)
        }
    }

    private fun queryPurchases() {
        runWhenConnected {
            scope.launch(Dispatchers.IO) {
                val queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType("inapp")
                val purchasesResult = billingClient.queryPurchasesAsync(queryPurchasesParams.build())
                // Every flag is cleared first, then set only for verified products, so items no
                // longer owned end up false. A failed query leaves the flags as they were, and
                // listeners are not notified here.
                if (purchasesResult.billingResult.responseCode == 0) {
                    skuCache.getAll().forEach {
                        it.purchased = false
                    }

                    // Purchases that are pending or fail signature verification are left out.
                    purchasesResult.purchasesList.filter { it.purchaseState == 1 && verifyPurchase(it.originalJson, it.signature) }.forEach { purchase ->
                        purchase.products.forEach {
                            val skuEntitlement = skuCache.getById(it)
                            if (skuEntitlement != null) skuEntitlement.purchased = true
                        }
                    }
                }
            }
        }
    }

    private fun querySkuDetails() {
        runWhenConnected {
            scope.launch(Dispatchers.IO) {
                val addOnResult = skuCache.getAll()

                // Every item is marked loading while the query runs. The callback clears the flag
                // whatever the result.
                addOnResult.forEach { it.loading = true }

                // Items with an empty skuId are skipped. For example, three cached items with one
                // empty id produce a two-product query.
                val productList = addOnResult.filter { it.skuId.isNotEmpty() }.map{ skuItem ->
                    QueryProductDetailsParams.Product.newBuilder().setProductId(skuItem.skuId).setProductType("inapp").build()
                }

                val productDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build()

                with(billingClient) {
                    queryProductDetailsAsync(productDetailsParams) { billingResult, productDetailsList ->
                        if (billingResult.responseCode == 0) {
                            productDetailsList.forEach {
                                // Results are matched back by productId. Ids not found in the
                                // cache are ignored.
                                skuCache.getById(it.productId)?.productDetails = it
                            }
                        }
                        // Cleared even when the query fails, in which case listeners get items
                        // whose productDetails are unchanged.
                        addOnResult.forEach { it.loading = false }
                        scope.launch(Dispatchers.Main) {
                            notifyListeners(addOnResult)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false only when verification throws IOException; other exceptions propagate to the
     * caller.
     */
    private fun verifyPurchase(signedData: String?, signature: String?): Boolean {
        return try {
            val key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAj1iAwNhh7CEnc0GUsV6aybBnbGgvhZd69T39HzXQ+Q8m0aWePJ9sQgxf+W2u/8Mgh+Ts6wM8xgUusOp4afTkd1wlWUUTVPNNgWxSqfCTk/LEKwZAy0vTzEaGjr/cIHyItrdMW2LoIYnd6HGu3Cr0rjBQ0+w9S5ROmwUng+mT8Z1YvWw1/XxJNvZTFCmEImBXJeZiuVB3v4AGZYZFo7eT26R4RzrVlUfRaDpieNJS32TfI2aMKI+FqB8tqcenYiE4K6t1qGqPEOFOELyZh6+rswRj9C/FlrpdyM8Vj4uPxmmeaZQKK4exSlEdvEWz+p7W77VCJzl35rHgbGNHGEKZawIDAQAB"
            SignatureVerifier.verify(key, signedData, signature)
        } catch (e: IOException) {
            Log.e(TAG, "Got an exception trying to validate a purchase: $e")
            false
        }
    }

    /**
     * On 0, each purchase in the list goes through handlePurchase, then all cached items are sent
     * to listeners. A null list still triggers the notification.
     */
    override fun onPurchasesUpdated(result: BillingResult, list: MutableList<Purchase>?) {
        when (result.responseCode) {
            0 -> {
                list?.forEach { handlePurchase(it) }
                scope.launch(Dispatchers.Main) {
                    notifyListeners(skuCache.getAll())
                }
            }

            // 1 is USER_CANCELED. Listeners are not notified.
            1 -> {
                Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping")
            }

            else -> {
                Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: ${result.responseCode}")
            }
        }
    }

    fun addListener(listener: BillingUpdatesListener) = listeners.add(listener)

    /**
     * Returns the construction-time list, not a fresh getAll.
     */
    fun getSkuItems() = skuItems

    fun getSkuItemByClass(skuClass: Class<*>): Entitlement? = skuCache.get(skuClass)

    fun getSkuItemById(skuId: String): Entitlement? = skuCache.getById(skuId)

    /**
     * Marks cached items purchased by id with no store query or signature check. A null set does
     * nothing, and unknown ids are ignored.
     */
    fun markPurchased(purchases: MutableSet<String>?) {
        purchases?.forEach {
            val skuEntitlement = skuCache.getById(it)
            if (skuEntitlement != null) skuEntitlement.purchased = true
        }
    }

    /**
     * Does nothing while productDetails is null, which is the case before querySkuDetails has
     * filled it. A non-zero launch result shows a toast.
     */
    fun launchPurchaseFlow(activity: Activity, item: Entitlement) = runWhenConnected {
        if (item.productDetails != null) {
            val productDetailsParamsList = listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(item.productDetails!!)
                    .build()
            )
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()

            val result = billingClient.launchBillingFlow(activity, billingFlowParams)

            if (result.responseCode != 0) {
                Toast.makeText(activity, activity.getString(R.string.failed_to_purchase), Toast.LENGTH_LONG).show()
            }
        }
    }

    fun removeListener(listener: BillingUpdatesListener) = listeners.remove(listener)

    companion object {
        const val TAG = "BillingManager"
    }
}
