/*
 * Applies the user's dark or light mode and colour theme before the activity builds, then forwards
 * each lifecycle callback to an optional ActivityPresenter after the superclass runs. onRestart
 * compares the theme values saved in onCreate with the current preferences and recreates the
 * activity when either differs. Subclasses supply the theme resource and say whether the home-up
 * button shows.
 */
package app.drawer

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import preferences.AppPreferences
import app.ui.helpers.ThemeUtils
import app.entitlement.EntitlementService
import com.audioRec.R

/**
 * An activity that delegates many calls to the [.presenter].
 */
@SuppressLint("Registered")
abstract class PresenterActivity : AppCompatActivity() {
    /**
     * Stays null unless a subclass assigns it; each forwarding call is null-checked, so a missing
     * presenter just skips delegation.
     */
    @JvmField
    var presenter: ActivityPresenter<*>? = null
    /**
     * Records the dark-mode decision made in onCreate, so onRestart can detect a change.
     */
    private var darkTheme = false
    /**
     * Holds -1 until onCreate records the colour theme; onRestart compares against the recorded value.
     */
    private var themeMode = -1
    /**
     * Mirrors the last resource id passed to setTheme, including the one chosen in onCreate.
     */
    @JvmField
    protected var theme = 0

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        presenter?.onConfigurationChanged(newConfig)
    }

    /**
     * The theme must be set before super.onCreate, so views inflated afterwards use it. The
     * navigation bar colour is then read from that theme's colorPrimary.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        darkTheme = ThemeUtils.isDark(AppPreferences.getInstance(), this)
        themeMode = ThemeUtils.getColorTheme(AppPreferences.getInstance())
        val themeResId = getThemeResId(themeMode, darkTheme)
        setTheme(themeResId)
        val themeColor = EntitlementService.themeColor(this, R.attr.colorPrimary)
        window.navigationBarColor = themeColor
        super.onCreate(savedInstanceState)
        presenter?.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        presenter?.onPause()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if(showsHomeUp()){
            val actionBar = supportActionBar
            actionBar?.let {
                it.setDisplayHomeAsUpEnabled(true)
                it.setHomeButtonEnabled(true)
            }
        }
        presenter?.onPostCreate()
    }

    /**
     * Example: if dark mode was off at onCreate and is on when the user returns, darkTheme differs
     * and the activity is recreated with the new theme.
     */
    override fun onRestart() {
        super.onRestart()
        val currentThemeDark = ThemeUtils.isDark(AppPreferences.getInstance(this), this)
        if (darkTheme != currentThemeDark || themeMode != ThemeUtils.getColorTheme(AppPreferences.getInstance(this))) {
            recreate()
        }
    }

    override fun onResume() {
        super.onResume()
        presenter?.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenter?.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        presenter?.onStart()
    }

    override fun onStop() {
        super.onStop()
        presenter?.onStop()
    }

    abstract fun getThemeResId(themeMode: Int, darkTheme: Boolean): Int

    abstract fun showsHomeUp(): Boolean

    override fun setTheme(resid: Int) {
        theme = resid
        super.setTheme(resid)
    }
}
