/*
 * Shows the about screen with the installed version name, choosing its style from a numeric theme
 * index and a dark-mode flag, and closing itself on up navigation.
 */
package audiorec.com.gui.settings.aboutUs

import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.TextView
import app.drawer.PresenterActivity
import com.audioRec.R

/**
 * The about screen: app name and version.
 */
class AboutUsActivity : PresenterActivity() {

    override fun showsHomeUp(): Boolean = true

    /**
     * Indexes 2 to 6 pick a coloured style, and any other value, 0 and 1 included, falls back to
     * the base style; each has a dark variant used when darkMode is true.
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
        setContentView(R.layout.activity_about_us)
        // If the package lookup fails, version stays null, and the text below then substitutes an
        // empty string, so the format argument is never null.
        val version = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        findViewById<TextView>(R.id.about_version).text = getString(R.string.about_version, version ?: "")
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up closes this screen instead of navigating to a parent activity, and returning true
        // marks the event handled.
        finish()
        return true
    }
}
