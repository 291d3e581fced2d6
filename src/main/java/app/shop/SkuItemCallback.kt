/*
 * Callback contract for reporting a clicked entitlement item.
 */
package app.shop

import entitlements.Entitlement

interface SkuItemCallback {
    fun onSkuItemClicked(item: Entitlement)
}
