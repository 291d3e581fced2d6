/*
 * Models a shop item and its purchase state. The base class keeps the sku, title, purchased,
 * acknowledged and loading flags, and the store's product details. Subclasses change only what
 * counts as subscribed or hidden. Several read-only aliases return the same sku, details or
 * purchased flag under other names.
 */
package entitlements

import com.android.billingclient.api.ProductDetails

/**
 * A product of the shop. BillingManager sets [purchased] from purchases whose signature it verified
 * (and from those saved on an earlier run), and [productDetails] from the store's answer.
 */
open class Entitlement(val skuId: String, val title: String) {
    /**
     * Volatile, so a purchase recorded on one thread is seen at once by other threads reading
     * isPurchased or its aliases. The other flags have no such guarantee.
     */
    @Volatile
    var purchased = false
    var acknowledged = false
    var loading = false
    var productDetails: ProductDetails? = null

    val id: String get() = skuId
    val sku: String get() = skuId
    val itemId: String get() = skuId
    val skuDetails: ProductDetails? get() = productDetails

    val isPurchased: Boolean get() = purchased
    val isActive: Boolean get() = purchased
    val isOwned: Boolean get() = purchased
    open val isSubscribed: Boolean get() = false
    open val isExpired: Boolean get() = false
    /** While the store details load, the product cannot be bought. */
    val isLocked: Boolean get() = loading
    /** A product the store did not describe cannot be bought (the purchase flow needs its details). */
    open val isHidden: Boolean get() = productDetails == null
}

/** Removes the banner ads. */
class AdFreeEntitlement(skuId: String, title: String) : Entitlement(skuId, title)

/** Unlocks the colour themes. */
class Subscription(skuId: String, title: String) : Entitlement(skuId, title) {
    /**
     * Here isSubscribed mirrors purchased, while the base class returns false.
     */
    override val isSubscribed: Boolean get() = purchased
}

/** Unlocks auto-play in the settings. */
class ShopEntitlement(skuId: String, title: String) : Entitlement(skuId, title)

/** The shop's last row: opens the app's Play Store page, sells nothing itself. */
class PlayStoreLink(title: String) : Entitlement("", title) {
    /**
     * The sku is empty, and isHidden is fixed to false, so the row shows whether or not
     * productDetails is set.
     */
    override val isHidden: Boolean get() = false
}
