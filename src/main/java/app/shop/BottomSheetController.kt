/*
 * Backs the shop bottom sheet for one purchasable item. bind looks the item up by the sheet's
 * "item_id" argument and registers for billing updates. createView inflates a themed layout filled
 * from that item, and unbind removes the listener. bind must run before createView, because
 * createView reads the item.
 */
package app.shop

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import preferences.AppPreferences
import entitlements.Entitlement
import app.ui.helpers.ThemeUtils
import app.drawer.PresenterActivity
import com.audioRec.R

class BottomSheetController(
    private val bottomSheet: ShopBottomSheet,
    private val billingManager: BillingManager
) : BillingUpdatesListener {
    lateinit var mainLayout: View
    private lateinit var item: Entitlement

    /**
     * Any change to the item list, such as one following a purchase started from the buy button,
     * closes the sheet; the list itself is not read.
     */
    override fun onSkuItemsChanged(skuItems: List<Entitlement>) {
        bottomSheet.dismiss()
    }

    fun bind() {
        billingManager.addListener(this)
        val id = bottomSheet.argumentBundle?.getString("item_id") ?: ""
        // The id must resolve to a known item; a null lookup throws here, so the sheet cannot be
        // created.
        item = billingManager.getSkuItemById(id)!!
    }

    fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The hosting activity must be a PresenterActivity or the cast throws.
        val activity = bottomSheet.activity as PresenterActivity
        val themeStyle = ThemeUtils.getColorTheme(AppPreferences.getInstance())
        val isDarkTheme = ThemeUtils.isDark(AppPreferences.getInstance(), activity)
        val themeId = activity.getThemeResId(themeStyle, isDarkTheme)
        val wrapper = ContextThemeWrapper(activity, themeId)
        // The cloned inflater carries the user's color theme, so the sheet's views use that theme.
        val themeInflater = inflater.cloneInContext(wrapper)
        mainLayout = themeInflater.inflate(R.layout.shop_bottom_sheet, container, false)

        mainLayout.findViewById<TextView>(R.id.title).text = item.title
        mainLayout.findViewById<TextView>(R.id.description).text = item.skuDetails?.description
        mainLayout.findViewById<TextView>(R.id.price).text = item.skuDetails?.oneTimePurchaseOfferDetails?.formattedPrice
        mainLayout.findViewById<View>(R.id.buy_button).setOnClickListener {
            billingManager.launchPurchaseFlow(bottomSheet.requireActivity(), item)
        }

        return mainLayout
    }

    fun unbind() = billingManager.removeListener(this)
}
