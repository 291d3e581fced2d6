package app.shop

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import app.preferences.AppPreferences
import app.products.Entitlement
import app.ui.helpers.ThemeUtils
import audiorec.com.gui.main.BaseActivity
import com.audioRec.R

class BottomSheetController(
    private val bottomSheet: ShopBottomSheet,
    private val billingManager: BillingManager
) : BillingUpdatesListener {
    lateinit var mainLayout: View
    private lateinit var item: Entitlement

    override fun onSkuItemsChanged(skuItems: List<Entitlement>) {
        // Any items update dismisses the sheet, not only one caused by this item's purchase.
        bottomSheet.dismiss()
    }

    fun bind() {
        billingManager.addListener(this)
        val id = bottomSheet.argumentBundle?.getString("item_id") ?: ""
        // The "item_id" argument must name a known item; otherwise !! throws NullPointerException.
        item = billingManager.getSkuItemById(id)!!
    }

    fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The hosting activity must be a BaseActivity or the cast throws.
        val activity = bottomSheet.activity as BaseActivity
        val themeStyle = ThemeUtils.themeStyle(AppPreferences.theme)
        val isDarkTheme = ThemeUtils.isDarkTheme(AppPreferences.theme, activity)
        val themeId = activity.getThemeResId(themeStyle, isDarkTheme)
        val wrapper = ContextThemeWrapper(activity, themeId)
        // Inflating through the themed wrapper makes the sheet follow the chosen theme and dark
        // mode.
        val themeInflater = inflater.cloneInContext(wrapper)
        mainLayout = themeInflater.inflate(R.layout.shop_bottom_sheet, container, false)

        mainLayout.findViewById<TextView>(R.id.title).text = item.title
        mainLayout.findViewById<TextView>(R.id.description).text = item.skuDetails?.a()
        mainLayout.findViewById<TextView>(R.id.price).text = item.skuDetails?.b()?.a()
        mainLayout.findViewById<View>(R.id.buy_button).setOnClickListener {
            billingManager.launchPurchaseFlow(bottomSheet.requireActivity(), item)
        }

        return mainLayout
    }

    fun unbind() = billingManager.removeListener(this)
}
