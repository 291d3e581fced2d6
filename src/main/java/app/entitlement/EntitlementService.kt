/*
 * Gives screens a wrapper around the application's billing manager. get builds a new wrapper on
 * each call, so it holds nothing beyond that manager. The inner Entitlements forwards listener
 * registration to the manager and looks up an item by class, and the companion adds theme colour
 * and night mode helpers.
 */
package app.entitlement

import android.content.Context
import android.content.res.Configuration
import android.util.TypedValue
import androidx.annotation.AttrRes
import app.shop.BillingManager
import app.shop.BillingUpdatesListener
import audiorec.com.gui.main.AudioRecApplication
import entitlements.Entitlement

/**
 * Access to the application's billing manager and its entitlements, and the theme-colour helpers
 * the screens share.
 */
class EntitlementService private constructor(val billingManager: BillingManager) {
    val entitlements = Entitlements()

    inner class Entitlements {
        fun register(listener: BillingUpdatesListener) {
            billingManager.addListener(listener)
        }

        fun unregister(listener: BillingUpdatesListener) {
            billingManager.removeListener(listener)
        }

        // Null when the manager has no item for the class; cast throws ClassCastException if the
        // returned item is not of that class.
        fun <T : Entitlement> get(entitlementClass: Class<T>): T? =
            billingManager.getSkuItemByClass(entitlementClass)?.let { entitlementClass.cast(it) }
    }

    companion object {
        @JvmStatic
        fun get(context: Context) =
            EntitlementService((context.applicationContext as AudioRecApplication).billingManager)

        /** The colour the context's theme gives the attribute. */
        @JvmStatic
        fun themeColor(context: Context, @AttrRes attr: Int): Int {
            val value = TypedValue()
            context.theme.resolveAttribute(attr, value, true)
            // A reference attribute gives a resource id, which is read as a colour. An inline
            // colour leaves resourceId at 0, so its raw data is returned instead.
            return if (value.resourceId != 0) context.getColor(value.resourceId) else value.data
        }

        @JvmStatic
        fun isSystemDark(context: Context): Boolean =
            context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }
}
