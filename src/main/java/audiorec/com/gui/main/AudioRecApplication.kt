/*
 * Application subclass that prepares shared process state when the app starts. It stores itself as
 * the singleton and creates BillingManager with itself as the purchase listener. It also fills
 * AppContext with the application context and a Handler. onCreate then records an older recordings
 * folder on Android Q and later, creates several singletons, sets up preferences, refreshes
 * home-screen widgets, stores the install time, loads recordings, starts watching connectivity for
 * cloud uploads and restores purchases. Purchases round-trip through one preference string set:
 * onSkuItemsChanged writes the purchased SKUs and restorePurchases reads them back on the next
 * start.
 */
package audiorec.com.gui.main

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import androidx.multidex.MultiDexApplication
import audiorec.com.gui.recorder.RecorderManager
import audiorec.com.gui.services.RecorderServiceManager
import audiorec.com.gui.widget.RecordingWidgetProvider
import app.cloud.CloudProvidersApi
import com.audioRec.R
import core.AppContext
import preferences.AppPreferences
import files.AppInitializer
import files.ArFilesManager
import files.AudioFileIndex
import app.audio.files.RecordingsStore
import files.LibraryScanner
import java.io.File
import java.util.HashSet
import network.ConnectivityReceiver
import entitlements.Entitlement
import recordpath.BasePathProvider
import recordpath.ScopedPathProvider
import app.shop.BillingManager
import app.shop.BillingUpdatesListener

class AudioRecApplication : MultiDexApplication(), BillingUpdatesListener {

    /**
     * Set in onCreate before restorePurchases uses it; reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var billingManager: BillingManager

    private fun initOldRecordingsFolder() {
        // When no folder is saved under dirs_key, BasePathProvider's base directory is used as the
        // default.
        val oldRecordingsFolder =
            AppPreferences.getInstance().getString(getString(R.string.dirs_key), BasePathProvider().getBaseDirPath(this))

        val nrRecords = AppPreferences.getInstance().getInt("AudioRec_NrOfRecordings", 0)
        val dir = File(oldRecordingsFolder)

        // All three must hold: the saved count is above 0, the folder exists, and it differs from
        // the scoped recording directory. For example, a count of 0 stores nothing even if the
        // folder exists. The flags are only ever set here, never cleared.
        if (nrRecords > 0 && dir.exists() && oldRecordingsFolder != ScopedPathProvider().getRecordingDir(this).absolutePath) {
            AppPreferences.getInstance().putString("AudioRec_oldRecordingsFolder", oldRecordingsFolder)
            AppPreferences.getInstance().putBoolean("AudioRec_hasOldRecs", true)
        }
    }

    private fun initInstallDate() {
        // -1 marks "never stored", so only the first launch writes the time and later launches
        // keep it.
        if (AppPreferences.getInstance().getLong("AudioRec_AppInstallDate", -1) == (-1).toLong()) {
            AppPreferences.getInstance().putLong("AudioRec_AppInstallDate", System.currentTimeMillis())
        }
    }

    private fun initSdks() {
        // These getInstance calls are made only to create the singletons; their results are not
        // used.
        RecorderServiceManager.getInstance()
        RecorderManager.getInstance()

        RecordingsStore.getInstance()
        LibraryScanner.getInstance(this)

        AudioFileIndex.refresh()

        // Falls back to the Application object itself if applicationContext is null.
        AppPreferences.setup(applicationContext ?: this)

        CloudProvidersApi.refreshNames(this)
        AppInitializer.init(this)
    }

    private fun sendWidgetUpdate() {
        val intent = Intent(AppContext.context, RecordingWidgetProvider::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        }
        // Collects the ids of every placed widget of this provider; the array is empty when none
        // is placed. The broadcast carries those ids with ACTION_APPWIDGET_UPDATE so each widget
        // redraws.
        val ids = AppWidgetManager.getInstance(AppContext.context).getAppWidgetIds(
            ComponentName(AppContext.context, RecordingWidgetProvider::class.java)
        )
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        AppContext.context.sendBroadcast(intent)
    }

    private fun registerConnectivityReceiver() {
        val connectivityReceiver = ConnectivityReceiver()
        connectivityReceiver.setListener(object : ConnectivityReceiver.ConnectivityListener {
            override fun onConnectivityChanged(isWifiConnected: Boolean, isNetworkConnected: Boolean) {
                // Every connectivity change passes the current network and Wi-Fi flags on to the
                // cloud upload policy.
                CloudProvidersApi.updateUploadPolicy(applicationContext, isNetworkConnected, isWifiConnected)
            }
        })
        registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /**
     * Reads the SKU set that onSkuItemsChanged saved and hands it to billingManager, so it must
     * run after billingManager is created.
     */
    private fun restorePurchases() = billingManager.markPurchased(AppPreferences.getInstance().getStringSet(SAVED_PURCHASES_KEY))

    private fun loadRecordingsIfPermitted() {
        // From Q on, recordings load without a permission check. Below Q they load only if
        // READ_EXTERNAL_STORAGE is already granted; otherwise loading is skipped and no permission
        // is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            RecordingsStore.getInstance().load(this)
        }
    }

    override fun onSkuItemsChanged(items: List<Entitlement>) {
        // Only purchased items are kept, and the set replaces the stored one, so an SKU that is no
        // longer purchased drops out. Example: A purchased and B not purchased stores {A}; an
        // empty list stores an empty set.
        val pPurchases = HashSet<String>(items.size)
        for (skuItem in items)
            if (skuItem.isPurchased) {
                pPurchases.add(skuItem.sku)
            }
        AppPreferences.getInstance().putStringSet(SAVED_PURCHASES_KEY, pPurchases)
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned first so that getInstance works for anything called later during onCreate.
        instance = this

        billingManager = BillingManager(applicationContext, this)

        AppContext.context = applicationContext
        // The no-argument Handler binds to the current thread's Looper, which in
        // Application.onCreate is the main thread.
        AppContext.handler = Handler()

        ArFilesManager.setup(applicationContext)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            initOldRecordingsFolder()
        }

        initSdks()
        sendWidgetUpdate()
        initInstallDate()

        loadRecordingsIfPermitted()
        registerConnectivityReceiver()
        restorePurchases()
    }

    companion object {
        private const val SAVED_PURCHASES_KEY = "saved_purchases_key"

        private lateinit var instance: AudioRecApplication

        /**
         * Throws if called before onCreate has assigned instance.
         */
        @JvmStatic
        fun getInstance(): AudioRecApplication = instance

        /**
         * Formats R.string.author through AppContext.context, so it needs onCreate to have run
         * first.
         */
        val author: String
            get() = AppContext.context.getString(R.string.author, "Sam Rivera")
    }
}
