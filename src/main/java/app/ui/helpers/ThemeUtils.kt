/*
 * Turns the stored theme preferences into values the screens apply; missing keys default to colour
 * theme 1 and mode 2.
 */
package app.ui.helpers

import android.content.Context
import android.content.res.Configuration
import preferences.AppPreferences

/**
 * Reads the theme choices that the theme screen saves: the mode in "selected_theme_keys"
 * (0 light, 1 dark, 2 follow the system) and the colour theme (1..6) in "selected_color_theme_keys".
 */
object ThemeUtils {

    @JvmStatic
    fun getColorTheme(prefs: AppPreferences): Int = prefs.getInt("selected_color_theme_keys", 1)

    @JvmStatic
    fun themeMode(prefs: AppPreferences): Int = prefs.getInt("selected_theme_keys", 2)

    /**
     * Mode 2 and any unknown mode fall to the system check: a configuration whose night bits equal
     * UI_MODE_NIGHT_YES gives true.
     */
    @JvmStatic
    fun isDark(prefs: AppPreferences, context: Context): Boolean = when (themeMode(prefs)) {
        0 -> false
        1 -> true
        else -> (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
    }
}
