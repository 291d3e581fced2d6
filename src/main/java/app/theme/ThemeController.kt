/*
 * Drives the theme screen of ChangeThemeActivity by wiring the light/dark/auto buttons, the color
 * list, the buy button and the rewarded-ad try button to stored preferences and billing state. A
 * change that takes effect is saved to AppPreferences and followed by activity.recreate(), so the
 * screen is set up again from the new values. Locked users can only preview a color through
 * activity.overrideTheme. shopOpened is shared with PurchaseListener, registered in
 * setupBuyButton, and rewardedAd is filled by loadRewardedAd and read by the try button.
 */
package app.theme

import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import app.audio.files.RewardStore
import app.entitlement.EntitlementService
import entitlements.Subscription
import preferences.AppPreferences
import app.shop.BillingManager
import app.shop.ShopBottomSheet
import app.ui.helpers.ThemeUtils
import app.audio.Analytics
import audiorec.com.gui.tools.themeChanger.ChangeThemeActivity
import com.audioRec.R
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class ThemeController(val activity: ChangeThemeActivity) {
    /**
     * Null until a load succeeds, and reset to null on failure. The try button does nothing while
     * it is null.
     */
    private var rewardedAd: RewardedAd? = null
    /**
     * Set when the shop sheet is shown, and cleared by PurchaseListener on its next update that
     * contains a Subscription.
     */
    var shopOpened = false

    private val store: BillingManager = EntitlementService.get(activity).billingManager

    /**
     * Looked up once, when the controller is built. It is null when the store has no Subscription
     * item, which leaves isUnlocked to RewardStore alone.
     */
    private val product = store.getSkuItemByClass(Subscription::class.java)

    private val listener = PurchaseListener(this)

    private fun applyThemeMode(theme: Int) {
        // 2 (auto) is the mode when none is saved, as setupThemeButtons reads it.
        val savedTheme = AppPreferences.getInstance().getInt("selected_theme_keys", 2)

        // Returning early when the mode is unchanged avoids a needless recreate.
        if (savedTheme == theme) return

        AppPreferences.getInstance().putInt("selected_theme_keys", theme)

        activity.recreate()
    }

    private fun applyColorTheme(colorTheme: Int) {
        val currentColorTheme = ThemeUtils.getColorTheme(AppPreferences.getInstance())

        if (currentColorTheme == colorTheme) return

        AppPreferences.getInstance().putInt("selected_color_theme_keys", colorTheme)

        activity.recreate()
    }

    /**
     * Opens the shop sheet for the Subscription item, and sets shopOpened so that PurchaseListener
     * acts on the result.
     */
    private fun onBuyClick(@Suppress("UNUSED_PARAMETER") button: View) {
        val fragment = ShopBottomSheet()

        fragment.arguments = Bundle().apply {
            putString("item_id", store.getSkuItemByClass(Subscription::class.java)!!.id)
        }

        fragment.show(activity.supportFragmentManager, "shop_sheet")
        shopOpened = true
    }

    /**
     * Mode values are 2 for auto, 0 for light and 1 for dark, matching the cases in
     * setupThemeButtons.
     */
    private fun onAutoClick(@Suppress("UNUSED_PARAMETER") button: View) {
        applyThemeMode(2)
    }

    private fun onLightClick(@Suppress("UNUSED_PARAMETER") button: View) {
        applyThemeMode(0)
    }

    private fun onDarkClick(@Suppress("UNUSED_PARAMETER") button: View) {
        applyThemeMode(1)
    }

    private fun onTryClick(@Suppress("UNUSED_PARAMETER") button: View) {
        rewardedAd?.show(activity) { onRewardEarned(it) }
    }

    /**
     * The grant is stored before recreate(), so the rebuilt screen is set up after it.
     */
    private fun onRewardEarned(@Suppress("UNUSED_PARAMETER") rewardItem: RewardItem) {
        Toast.makeText(activity, R.string.theme_rewarded, Toast.LENGTH_LONG).show()
        RewardStore.grant(activity)
        activity.recreate()
    }

    /**
     * True if the Subscription product is purchased or subscribed, or if RewardStore reports an
     * unlock. A null product counts as not bought, and the non-short-circuit or always queries
     * RewardStore.
     */
    val isUnlocked: Boolean
        get() = (product?.let { it.isPurchased || it.isSubscribed } == true) or
            RewardStore.isUnlocked(activity)

    /**
     * Called at setup when the screen is already unlocked, and by PurchaseListener after a
     * purchase.
     */
    fun hideBuyButtons() {
        activity.findViewById<Button>(R.id.buy_button).visibility = View.GONE
        activity.findViewById<Button>(R.id.try_button).visibility = View.GONE
    }

    /**
     * Loads asynchronously. The callbacks only store or clear rewardedAd, and a failure is just
     * logged.
     */
    fun loadRewardedAd() {
        val adRequest = AdRequest.Builder().build()

        RewardedAd.load(
            activity,
            "ca-app-pub-0000000000000000/0000000000", adRequest, object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d("ChangeThemeActivity", adError.toString())

                    rewardedAd = null
                }

                override fun onAdLoaded(adLoaded: RewardedAd) {
                    Log.d("ChangeThemeActivity", "Ad was loaded.")

                    rewardedAd = adLoaded
                }
            })
    }

    /**
     * Registers PurchaseListener before the state check. When the screen is locked and the product
     * is neither owned nor expired, the button shows the one-time offer's formatted price, or
     * keeps its layout text if there is none. A null product changes nothing but the click
     * handler.
     */
    fun setupBuyButton() {
        val buttonBuyNoAds = activity.findViewById<Button>(R.id.buy_button)

        store.addListener(listener)

        if (isUnlocked) {
            hideBuyButtons()
        } else if (product?.let { !it.isOwned && !it.isExpired} == true) {
            buttonBuyNoAds.text = (product?.productDetails?.let {
                it.oneTimePurchaseOfferDetails?.formattedPrice
            } ?: buttonBuyNoAds.text)
        }

        buttonBuyNoAds.setOnClickListener { onBuyClick(it) }
    }

    fun setupThemeList() {
        val colorTheme = ThemeUtils.getColorTheme(AppPreferences.getInstance())

        val themeList = activity.findViewById<RecyclerView>(R.id.list)

        // A theme tried in demo mode is shown as selected instead of the saved one.
        val displayColor = activity.overrideTheme ?: colorTheme

        // Unlocked clicks save the color. Locked clicks set activity.overrideTheme and recreate
        // without writing preferences, then show a demo-only toast.
        val listAdapter = ThemeAdapter(displayColor, object: ThemeClickListener {
            override fun onThemeClick(colorTheme: Int) {
                if (isUnlocked) {
                    applyColorTheme(colorTheme)
                } else {
                    activity.overrideTheme = colorTheme
                    activity.recreate()
                    Toast.makeText(activity, R.string.demo_only, Toast.LENGTH_SHORT).show()
                }
            }
        })

        themeList.adapter = listAdapter
        themeList.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
            ) {
                // Every item gets 8dp on each side and 16dp on top. Positions 3 and up, the last
                // three of the six themes, also get a 16dp bottom.
                val position = (view.layoutParams as RecyclerView.LayoutParams).viewAdapterPosition
                outRect.right = Analytics.dpToPx(8f, activity).toInt()
                outRect.left = Analytics.dpToPx(8f, activity).toInt()
                outRect.top = Analytics.dpToPx(16f, activity).toInt()
                if (position >= 3) {
                    outRect.bottom = Analytics.dpToPx(16f, activity).toInt()
                }
            }
        })
    }

    fun setupThemeButtons() {
        val autoThemeButton = activity.findViewById<Button>(R.id.auto)
        autoThemeButton.setOnClickListener { onAutoClick(it) }

        val lightThemeButton = activity.findViewById<Button>(R.id.light)
        lightThemeButton.setOnClickListener { onLightClick(it) }

        val darkThemeButton = activity.findViewById<Button>(R.id.dark)
        darkThemeButton.setOnClickListener { onDarkClick(it) }

        // A value other than 0, 1 or 2 leaves all three buttons untouched.
        val currentTheme = AppPreferences.getInstance().getInt("selected_theme_keys", 2)

        when (currentTheme) {
            0 -> {
                autoThemeButton.isActivated = false
                lightThemeButton.isActivated = true
                darkThemeButton.isActivated = false
            }
            1 -> {
                autoThemeButton.isActivated = false
                lightThemeButton.isActivated = false
                darkThemeButton.isActivated = true
            }
            2 -> {
                autoThemeButton.isActivated = true
                lightThemeButton.isActivated = false
                darkThemeButton.isActivated = false
            }
        }
    }

    /**
     * Showing the ad needs loadRewardedAd to have finished first; until then a click is ignored.
     */
    fun setupTryButton() {
        val tryThemeButton = activity.findViewById<Button>(R.id.try_button)
        tryThemeButton.setOnClickListener { onTryClick(it) }
    }
}
