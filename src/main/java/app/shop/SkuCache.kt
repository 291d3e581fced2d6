/*
 * Holds a fixed list of four products, built from string resources when the cache is constructed,
 * and finds items by sku id or by class in list order.
 */
package app.shop

import android.content.Context
import com.audioRec.R
import entitlements.AdFreeEntitlement
import entitlements.Entitlement
import entitlements.PlayStoreLink
import entitlements.ShopEntitlement
import entitlements.Subscription

/**
 * The products the shop offers, in shop order; the Play Store link stays last (the shop's pro row).
 */
class SkuCache(context: Context) {
    private val items: List<Entitlement> = listOf(
        AdFreeEntitlement("remove_ads", context.getString(R.string.shop_remove_ads_title)),
        Subscription("color_themes", context.getString(R.string.shop_color_themes_title)),
        ShopEntitlement("auto_play", context.getString(R.string.shop_auto_play_title)),
        PlayStoreLink(context.getString(R.string.shop_pro_title))
    )

    fun getAll(): List<Entitlement> = items

    /**
     * Items with an empty skuId never match, so an empty id always returns null.
     */
    fun getById(skuId: String): Entitlement? = items.find { it.skuId.isNotEmpty() && it.skuId == skuId }

    /**
     * isInstance also matches subclasses, so passing Entitlement returns the first item.
     */
    fun get(skuClass: Class<*>): Entitlement? = items.find { skuClass.isInstance(it) }
}
