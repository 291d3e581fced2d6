/*
 * A theme-picker screen. ThemeController loads a rewarded ad and wires up the theme list and
 * buttons. An overrideTheme, when set, takes the place of the stored theme number when a style is
 * chosen. The override is kept across recreation in the saved-instance bundle.
 */
package audiorec.com.gui.tools.themeChanger

import android.os.Bundle
import app.drawer.PresenterActivity
import app.theme.ThemeController
import com.audioRec.R

class ChangeThemeActivity : PresenterActivity() {

    var overrideTheme: Int? = null
    override fun showsHomeUp(): Boolean = true
    /**
     * For example, overrideTheme 2 with stored theme 5 in light mode gives AppTheme_Green; numbers
     * outside 1 to 6 give 0.
     */
    override fun getThemeResId(theme: Int, darkMode: Boolean) = when((overrideTheme ?: theme)) {
        1 -> if (darkMode) R.style.AppTheme_Dark else R.style.AppTheme
        2 -> if (darkMode) R.style.AppTheme_Dark_Green else R.style.AppTheme_Green
        3 -> if (darkMode) R.style.AppTheme_Dark_Red else R.style.AppTheme_Red
        4 -> if (darkMode) R.style.AppTheme_Dark_Yellow else R.style.AppTheme_Yellow
        5 -> if (darkMode) R.style.AppTheme_Dark_Pink else R.style.AppTheme_Pink
        6 -> if (darkMode) R.style.AppTheme_Dark_Gray else R.style.AppTheme_Gray
        else -> 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // -1 means no saved override
        overrideTheme = savedInstanceState?.getInt(EXTRA_OVERRIDE_THEME, -1)
        // With no bundle, the safe call already yields null, which stays null here.
        overrideTheme = if (overrideTheme != -1) overrideTheme else null

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_theme)

        with(ThemeController(this)) {
            loadRewardedAd()
            setupThemeList()
            setupThemeButtons()
            setupBuyButton()
            setupTryButton()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only a set override is saved, so a later restore without the key reads -1 and becomes
        // null.
        overrideTheme?.let {
            outState.putInt(EXTRA_OVERRIDE_THEME, it)
        }
        super.onSaveInstanceState(outState)
    }

    companion object {
        const val EXTRA_OVERRIDE_THEME = "override_theme"
    }
}
