// Stand-in for the Google Play Billing client (billing + billing-ktx 5.x, members the app calls). No store:
// every query answers "nothing bought"; only a test's own reportPurchase call delivers a purchase.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingResult(val responseCode: Int, val debugMessage: String = "")

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, list: MutableList<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

class Purchase(val originalJson: String, val signature: String) {
    private val json = org.json.JSONObject(originalJson)
    val purchaseToken: String get() = json.optString("purchaseToken")
    val purchaseState: Int get() = json.optInt("purchaseState", 0)
    val isAcknowledged: Boolean get() = json.optBoolean("acknowledged", false)
    val products: List<String> get() = json.optString("productId").let { if (it.isEmpty()) emptyList() else listOf(it) }
    val skus: List<String> get() = products
    override fun toString() = "Purchase. Json: $originalJson"
}

class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

class ProductDetails(val productId: String, val productType: String, val name: String, val title: String,
                     val description: String, val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?) {
    class OneTimePurchaseOfferDetails(val formattedPrice: String, val priceAmountMicros: Long, val priceCurrencyCode: String)
}

class AcknowledgePurchaseParams(val purchaseToken: String) {
    class Builder { private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = AcknowledgePurchaseParams(token) }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class QueryPurchasesParams(val productType: String) {
    class Builder { private var type = ""
        fun setProductType(type: String) = apply { this.type = type }
        fun build() = QueryPurchasesParams(type) }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class QueryProductDetailsParams(val productList: List<Product>) {
    class Product(val productId: String, val productType: String) {
        class Builder { private var id = ""; private var type = ""
            fun setProductId(id: String) = apply { this.id = id }
            fun setProductType(type: String) = apply { this.type = type }
            fun build() = Product(id, type) }
        companion object { @JvmStatic fun newBuilder() = Builder() }
    }
    class Builder { private var list: List<Product> = emptyList()
        fun setProductList(list: List<Product>) = apply { this.list = list }
        fun build() = QueryProductDetailsParams(list) }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class BillingFlowParams(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams(val productDetails: ProductDetails) {
        class Builder { private var details: ProductDetails? = null
            fun setProductDetails(details: ProductDetails) = apply { this.details = details }
            fun build() = ProductDetailsParams(details!!) }
        companion object { @JvmStatic fun newBuilder() = Builder() }
    }
    class Builder { private var list: List<ProductDetailsParams> = emptyList()
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { this.list = list }
        fun build() = BillingFlowParams(list) }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    private val main = Handler(Looper.getMainLooper())
    private var ready = false

    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener!!).also { clients.add(it) }
    }

    val isReady: Boolean get() = ready

    fun startConnection(listener: BillingClientStateListener) {
        ready = true
        main.post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun endConnection() { ready = false }

    /** The stand-in store lists every asked product (the catalog's details, else its id as name and no description); nothing is owned. */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val details = params.productList.map { p ->
            catalog[p.productId] ?: ProductDetails(p.productId, p.productType, p.productId, p.productId, "",
                ProductDetails.OneTimePurchaseOfferDetails("N/A", 0, "USD"))
        }
        listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), details)
    }

    /** No store screen: the flow opens and ends as if the user left it. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        main.post { listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null) }
        return BillingResult(BillingResponseCode.OK)
    }

    internal fun queryPurchases(params: QueryPurchasesParams) =
        PurchasesResult(BillingResult(BillingResponseCode.OK), synchronized(owned) { owned.toList() })

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    companion object {
        private val clients = mutableListOf<BillingClient>()
        private val owned = mutableListOf<Purchase>()
        /** Product details a test wants the stand-in store to answer with, by product id. */
        @JvmField val catalog = mutableMapOf<String, ProductDetails>()

        @JvmStatic fun newBuilder(context: Context) = Builder(context)

        /** For tests only: the store reports this purchase to every client, and lists it from now on. */
        @JvmStatic fun reportPurchase(purchase: Purchase) {
            synchronized(owned) { owned.add(purchase) }
            clients.forEach { it.listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase)) }
        }
    }
}

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult =
    BillingResult(BillingClient.BillingResponseCode.OK)

suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams): PurchasesResult = queryPurchases(params)
