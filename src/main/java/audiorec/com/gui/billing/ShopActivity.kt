/*
 * Sets the shop layout, then hands the screen to a ShopPresenter, with the style chosen from the
 * colour theme and dark mode.
 */
package audiorec.com.gui.billing

import android.os.Bundle
import app.drawer.PresenterActivity
import app.shop.ShopPresenter
import com.audioRec.R

/**
 * The shop screen: the products of the billing manager, with the Play Store row last. The extra
 * "shop_list" (product ids) narrows the list.
 */
class ShopActivity : PresenterActivity() {

    override fun showsHomeUp(): Boolean = false

    /**
     * Theme 1 and any value outside 2..6 fall to AppTheme or AppTheme_Dark.
     */
    override fun getThemeResId(theme: Int, darkMode: Boolean) = when (theme) {
        2 -> if (darkMode) R.style.AppTheme_Dark_Green else R.style.AppTheme_Green
        3 -> if (darkMode) R.style.AppTheme_Dark_Red else R.style.AppTheme_Red
        4 -> if (darkMode) R.style.AppTheme_Dark_Yellow else R.style.AppTheme_Yellow
        5 -> if (darkMode) R.style.AppTheme_Dark_Pink else R.style.AppTheme_Pink
        6 -> if (darkMode) R.style.AppTheme_Dark_Gray else R.style.AppTheme_Gray
        else -> if (darkMode) R.style.AppTheme_Dark else R.style.AppTheme
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop)
        // Assigned to the base class's nullable presenter, which is why the next call needs the
        // non-null assertion.
        presenter = ShopPresenter(this)
        // The presenter finds its views in the content set just above.
        presenter!!.onPreCreate(savedInstanceState)
    }
}
