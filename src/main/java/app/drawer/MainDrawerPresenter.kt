/*
 * Drives the main activity's navigation drawer. It wires the toggle to the toolbar and drawer
 * layout, fills the drawer header with the active cloud account, and turns menu taps into activity
 * launches. The host's lifecycle callbacks drive it in order: onPreCreate attaches the toggle and
 * menu listener, onPostCreate and onConfigurationChanged keep the toolbar icon in step, onResume
 * refreshes the header, and onDestroy detaches the toggle. Every view is looked up lazily, so the
 * activity's layout must be inflated before any of them is first read. Header clicks and menu
 * items all end in startActivity or startActivityForResult on the host.
 */
package app.drawer

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import app.audio.Analytics
import app.cloud.CloudProvidersApi
import recording.AnalyticsEvent

import audiorec.com.gui.billing.ShopActivity
import audiorec.com.gui.cloud.ui.AutoUploadToCloudActivity
import audiorec.com.gui.main.AudioRecActivity
import audiorec.com.gui.recordings.fileExplorer.ARFileExplorerActivity
import audiorec.com.gui.recordings.fileSelection.FileSelectionActivity
import audiorec.com.gui.settings.SettingsActivity
import audiorec.com.gui.settings.aboutUs.AboutUsActivity

import com.audioRec.R
import com.google.android.material.navigation.NavigationView

import dialogs.CloudDialogFragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import com.bumptech.glide.request.RequestOptions

import com.bumptech.glide.Glide

class MainDrawerPresenter(
    mActivity: AudioRecActivity
) : ActivityPresenter<AudioRecActivity>(mActivity) {
    /**
     * One listener instance serves both the menu and the public openImportPicker, so both paths
     * build the same import intent.
     */
    private val navListener = DrawerNavListener()
    private val toolbar by lazy { mActivity.findViewById<Toolbar>(R.id.acb_toolbar) }
    private val drawerLayout by lazy { mActivity.findViewById<DrawerLayout>(R.id.drawer_layout) }
    /**
     * Passing the toolbar lets the toggle draw its icon there and open or close the drawer when
     * tapped; the two strings are accessibility descriptions of those actions.
     */
    private val drawerToggle by lazy {
        ActionBarDrawerToggle(
            mActivity,
            drawerLayout,
            toolbar,
            R.string.drawer_open,
            R.string.drawer_close
        )
    }
    private val navView by lazy { mActivity.findViewById<NavigationView>(R.id.nav_view) }

    // The header layout holds the avatar, the title and the subtitle, in that order.
    private val titleView by lazy {
        // The casts throw ClassCastException if the header's root or the order of its children
        // changes.
        val header = navView.getHeaderView(0) as LinearLayout
        header.getChildAt(1) as TextView
    }
    private val subtitleView by lazy {
        val header = navView.getHeaderView(0) as LinearLayout
        header.getChildAt(2) as TextView
    }
    private val avatarView by lazy {
        val header = navView.getHeaderView(0) as LinearLayout
        header.getChildAt(0) as ImageView
    }

    override fun onPreCreate(bundle: Bundle?) {
        super.onPreCreate(bundle)
        setupDrawer()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the toggle registered in setupDrawer so the layout stops notifying it once the
        // activity is gone.
        drawerLayout.removeDrawerListener(drawerToggle)
    }

    override fun onPostCreate() {
        super.onPostCreate()
        // Runs after state restore so the toolbar icon matches a drawer that came back already
        // open.
        drawerToggle.syncState()
    }

    override fun onResume() {
        // Refreshed on every resume so a provider connected or removed in another screen shows on
        // return.
        updateDrawerHeader()
        super.onResume()
    }

    override fun onConfigurationChanged(configuration: Configuration?) {
        super.onConfigurationChanged(configuration)
        drawerToggle.onConfigurationChanged(configuration)
    }

    private fun setupDrawer() {
        drawerLayout.addDrawerListener(drawerToggle)
        drawerToggle.syncState()
        navView.setNavigationItemSelectedListener(navListener)
    }

    fun isDrawerOpen(gravity: Int): Boolean {
        return drawerLayout.isDrawerOpen(gravity)
    }

    fun closeDrawer(gravity: Int) {
        drawerLayout.closeDrawer(gravity)
    }

    fun openImportPicker() {
        navListener.openImportPicker()
    }

    fun updateDrawerHeader() {
        // A null provider means no cloud sync is set up, which selects the else branch with
        // placeholder texts and icon.
        val provider = CloudProvidersApi.getActiveProvider(activity)
        // Account name and photo are fetched on the IO dispatcher because the provider calls may
        // block; any exception they throw is only logged, and the header keeps whatever it showed
        // before.
        if (provider != null) GlobalScope.launch(Dispatchers.IO) {
            try {
                val accountName = provider.getAccountName()
                val accountIcon = provider.getAccountPhotoUri()
                withContext(Dispatchers.Main) {
                    // The coroutine is not tied to the activity, so the results may arrive after
                    // it has started finishing or been destroyed; Glide refuses loads for a
                    // destroyed activity.
                    if (!activity.isDestroyed && !activity.isFinishing) {
                        titleView.text = accountName
                        subtitleView.text = activity.getString(R.string.tap_to_open_settings)
                        // An empty Uri means the account has no photo, so the bundled person icon
                        // is loaded instead; both are cropped to a circle.
                        Glide.with(activity)
                            .load(if (accountIcon == Uri.EMPTY) R.drawable.person_icon else accountIcon)
                            .apply(RequestOptions.circleCropTransform())
                            .into(avatarView)
                    }
                }
            } catch (ex: Exception) {
                Log.e("MainDrawerPresenter", ex.message, ex)
            }
        } else {
            titleView.text = activity.getString(R.string.sync_disabled)
            subtitleView.text = activity.getString(R.string.tap_to_enable)
            Glide.with(activity)
                .load(R.drawable.person_icon)
                .apply(RequestOptions.circleCropTransform())
                .into(avatarView)
        }
        // Set on every call, replacing the previous listener; it looks up the provider at click
        // time rather than reusing the one read above.
        val clickListener = CloudUploadClickListener()
        titleView.setOnClickListener(clickListener)
        subtitleView.setOnClickListener(clickListener)
    }

    inner class CloudUploadClickListener : android.view.View.OnClickListener {
        override fun onClick(view: android.view.View) {
            val cloudProvider = CloudProvidersApi.getActiveProvider(activity)
            // With a provider the user goes to its auto-upload screen, with the provider id passed
            // as cloud_id; without one, CloudDialogFragment is shown instead.
            if (cloudProvider != null) {
                val intent = Intent(activity, AutoUploadToCloudActivity::class.java)
                intent.putExtra("cloud_id", cloudProvider.providerId)
                activity.startActivity(intent)
            } else {
                val dialog = CloudDialogFragment()
                dialog.show(activity.supportFragmentManager, "cloud_dialog_fragment")
            }
        }
    }

    inner class DrawerNavListener : NavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.nav_shop -> openShop()
                R.id.nav_about -> openAbout()
                R.id.export_recordings -> openFileSelection()
                R.id.nav_rate_us -> openRateUs()
                R.id.nav_recs_folder -> openRecordingsFolder()
                R.id.nav_settings -> openSettings()
                R.id.nav_share_audiorec -> shareApp()
                R.id.import_recordings -> openImportPicker()
            }
            // The drawer closes after any item, including ids not matched above; returning true
            // marks the tapped item as selected.
            drawerLayout.closeDrawer(GravityCompat.START)
            return true
        }

        private fun openShop() {
            activity.startActivity(Intent(activity, ShopActivity::class.java))
        }

        private fun openAbout() {
            val intent = Intent(activity, AboutUsActivity::class.java)
            activity.startActivity(intent)
        }

        private fun openFileSelection() {
            val intent = Intent(activity, FileSelectionActivity::class.java)
            // The result reaches the host's onActivityResult with request code 2;
            // openRecordingsFolder and openImportPicker use 4 and 3, so the host can tell the
            // three apart.
            activity.startActivityForResult(intent, 2)
        }

        private fun openRateUs() {
            // The flavor check picks which store listing to open. The market scheme needs a store
            // app; without one, ActivityNotFoundException sends the browser link below, and that
            // second call is not guarded.
            val uri = if (Analytics.isFlavor("lite")) "market://details?id=com.audioRec.pro2" else "market://details?id=com.audioRec"
            val uriWeb = if (Analytics.isFlavor("lite")) "http://play.google.com/store/apps/details?id=com.audioRec.pro2" else "http://play.google.com/store/apps/details?id=com.audioRec"
            try {
                activity.startActivity(Intent("android.intent.action.VIEW", Uri.parse(uri)))
            } catch (e: ActivityNotFoundException) {
                activity.startActivity(Intent("android.intent.action.VIEW", Uri.parse(uriWeb)))
            }
        }

        private fun openRecordingsFolder() {
            val intent = Intent(activity, ARFileExplorerActivity::class.java)
            activity.startActivityForResult(intent, 4)
        }

        private fun openSettings() {
            val intent = Intent(activity, SettingsActivity::class.java)
            activity.startActivity(intent)
        }

        private fun shareApp() {
            val uriWeb = if (Analytics.isFlavor("lite")) "http://play.google.com/store/apps/details?id=com.audioRec.pro2" else "http://play.google.com/store/apps/details?id=com.audioRec"
            val sendIntent = Intent()
            sendIntent.setAction("android.intent.action.SEND")
            sendIntent.putExtra("android.intent.extra.TEXT", uriWeb)
            sendIntent.setType("text/plain")
            try {
                // The share event is logged only once the chooser has started without throwing.
                activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.share_audiorec)))
                Analytics.logEvent(AnalyticsEvent("promotion", "share", "share"))
            } catch (e: Exception) {
                Log.e(DrawerNavListener::class.java.name, e.message, e)
            }
        }

         fun openImportPicker() {
            val intent = Intent("android.intent.action.GET_CONTENT")
            intent.addCategory("android.intent.category.OPENABLE")
            // The broad type plus the MIME_TYPES extra limits choices to any audio type or MP4
            // video, and several files may be picked at once.
            intent.setType("*/*")
            intent.putExtra("android.intent.extra.MIME_TYPES", arrayOf("audio/*", "video/mp4"))
            intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true)
            activity.startActivityForResult(Intent.createChooser(intent, "Choose a file"), 3)
        }
    }
}
