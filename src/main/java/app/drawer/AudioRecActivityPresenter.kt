/*
 * Wires the main screen's activity callbacks to several helpers: drawer lifecycle events go to a
 * MainDrawerPresenter, banner ads are loaded or cleared based on the ad-free entitlement, Google
 * Drive sign-in is attempted, and picker results become share, import or move operations. In
 * onCreate one CloudListener is attached to every cloud provider and the presenter registers
 * itself with the entitlements. onDestroy undoes both. Between those two calls, any provider
 * connecting or disconnecting refreshes the drawer header. Any entitlement change that leaves
 * ad-free active clears the ads.
 */
package app.drawer

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import audiorec.com.gui.main.AudioRecActivity
import app.audio.Analytics
import app.audio.files.RecordingsStore
import app.cloud.CloudProvider
import app.cloud.CloudProviderListener
import app.cloud.CloudProvidersApi
import app.cloud.drive.DriveClient
import app.cloud.drive.GoogleSignInHolder
import entitlements.AdFreeEntitlement
import entitlements.Entitlement
import preferences.AppPreferences
import app.recording.ui.ShareRecordingJob
import app.recording.ui.SortOrderBottomSheet
import app.shop.BillingUpdatesListener
import app.entitlement.EntitlementService
import com.audioRec.R
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

/**
 * Implements the sort-order and billing callbacks itself, so the sort sheet and the entitlements
 * can report straight to this presenter.
 */
class AudioRecActivityPresenter(activity: AudioRecActivity): ActivityPresenter<AudioRecActivity>(activity), SortOrderBottomSheet.SortOrderListener, BillingUpdatesListener {
    /**
     * Created once and kept, because onDestroy must remove the same instance that onCreate added
     * to each provider.
     */
    private val cloudListener = CloudListener()
    private val drawerController = MainDrawerPresenter(activity)
    private val adsController = AdsController()
    /**
     * The inner helper classes read the enclosing activity, so they are built per presenter and
     * never shared.
     */
    private val signInController =
        DriveSignInController()
    private val fileController = FileController()

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        drawerController.onConfigurationChanged(newConfig)
    }

    override fun onPreCreate(savedInstanceState: Bundle?) {
        super.onPreCreate(savedInstanceState)
        drawerController.onPreCreate(savedInstanceState)
        // Ads are decided at pre-create time, so a later purchase only takes effect through
        // onSkuItemsChanged clearing them.
        adsController.loadAds()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        drawerController.onCreate(savedInstanceState)

        // Every provider returned here gets the listener; onDestroy walks the same list to remove
        // it.
        val providers = CloudProvidersApi.getProviders()
        for (provider in providers) {
            provider.addListener(cloudListener)
        }

        // Registering this presenter is what routes entitlement updates into onSkuItemsChanged
        // until onDestroy unregisters it.
        val entitlementService = EntitlementService.get(activity)
        val entitlements = entitlementService.entitlements
        entitlements.register(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        drawerController.onDestroy()

        val providers = CloudProvidersApi.getProviders()
        for (provider in providers) {
            provider.removeListener(cloudListener)
        }

        val entitlementService = EntitlementService.get(activity)
        val entitlements = entitlementService.entitlements
        entitlements.unregister(this)
    }

    /**
     * If the activity has no player fragment, the selected sort key is dropped.
     */
    override fun onSortSelected(sortKey: Int) {
        activity.playerFragment?.let {
            it.applySortKey(sortKey)
        }
    }

    override fun onPostCreate() {
        super.onPostCreate()
        drawerController.onPostCreate()
    }

    /**
     * The items argument is not read; the current ad-free state is fetched fresh from the
     * entitlement service each time.
     */
    override fun onSkuItemsChanged(items: List<Entitlement>) {
        val entitlementService = EntitlementService.get(activity)
        val entitlements = entitlementService.entitlements
        val adsEntitlement = entitlements.get(AdFreeEntitlement::class.java)
        if (adsEntitlement?.isActive == true) {
            // clearAds changes views, which Android allows only on the main thread, so the work is
            // posted to the main executor.
            ContextCompat.getMainExecutor(activity).execute {
                adsController.clearAds()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        drawerController.onResume()
    }

    /**
     * Either starts a silent Drive sign-in or just shows the upload toast, depending on the stored
     * connection flag.
     */
    fun checkDriveSignIn(){
        signInController.connectIfNeeded()
    }

    fun closeDrawer(gravity: Int){
        drawerController.closeDrawer(gravity)
    }

    fun isDrawerOpen(gravity: Int): Boolean{
        return drawerController.isDrawerOpen(gravity)
    }

    /**
     * Only request codes 2, 3 and 4 are handled; any other code falls through the when and is
     * ignored.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode){
            // Recordings picked for sharing
            2 -> {
                if (resultCode == Activity.RESULT_OK) {
                    fileController.onSelectedFilesResult(data)
                }
            }
            // Audio files picked for import
            3 -> {
                if (data != null && resultCode == Activity.RESULT_OK) {
                    val clipData = data.clipData
                    // Multi-select results arrive in clipData and a single pick in data. For
                    // example, three picked files give an array of three URIs, one file gives a
                    // one-element array, and neither gives an empty array.
                    val files = clipData?.let{
                        Array(clipData.itemCount) { index ->
                            clipData.getItemAt(index).uri
                        }
                    } ?: data.data?.let { arrayOf(it) } ?: arrayOf()
                    fileController.addRecordings(files)
                }
            }
            // Recordings folder changed
            4 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Files are moved only when the result asks for it; otherwise the new folder
                    // is accepted without touching existing recordings.
                    if (data!!.getBooleanExtra("MOVE_FILES", false)) {
                        val oldRecsPath = data.getStringExtra("OLD_RECS_PATH")
                        val resultPath = data.getStringExtra("RESULT_PATH")
                        fileController.moveRecordings(oldRecsPath!!, resultPath!!)
                    }
                }
            }
        }
    }

    fun openImportPicker() {
        drawerController.openImportPicker()
    }

    /**
     * Nothing is shown when no cloud provider is active.
     */
    private fun showCloudUploadToast() {
        val provider = CloudProvidersApi.getActiveProvider(activity)
        provider?.let {
            val text = activity.getString(
                R.string.upload_to_cloud_message,
                provider.name
            )
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Both connect and disconnect trigger the same header refresh, so the header reflects
     * whichever provider state is current.
     */
    private inner class CloudListener : CloudProviderListener {
        override fun onDisconnected(cloudProvider: CloudProvider) {
            drawerController.updateDrawerHeader()
        }

        override fun onConnected(cloudProvider: CloudProvider) {
            drawerController.updateDrawerHeader()
        }
    }

    private inner class AdsController {
        private var adsContainer: ViewGroup? = null
        private var adView: AdView? = null

        /**
         * The lite flavor never shows ads. Otherwise ads are hidden only when the ad-free
         * entitlement exists and is active; a missing entitlement counts as not ad-free.
         */
        private fun shouldHideAds(): Boolean {
            if (Analytics.isFlavor("lite")) {
                return true
            }
            val entitlements = EntitlementService.get(activity).entitlements
            val entitlement = entitlements.get(AdFreeEntitlement::class.java)
            return entitlement?.isActive ?: false
        }

        fun clearAds() {
            adsContainer?.removeAllViews()
            adsContainer?.visibility = View.GONE
        }

        /**
         * Looks the container up on each call, so it depends on the activity's layout already
         * containing R.id.adsContainer. Any exception while building the ad is logged and leaves
         * the screen without an ad.
         */
        fun loadAds() {
            adsContainer = activity.findViewById(R.id.adsContainer)
            try {
                if (shouldHideAds()) {
                    clearAds()
                    return
                }
                val orientation = activity.resources.configuration.orientation
                var adSize = AdSize.BANNER
                // Portrait uses the fixed BANNER size; landscape switches to SMART_BANNER.
                if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
                    adSize = AdSize.SMART_BANNER
                }
                adView = AdView(activity)
                adView?.adUnitId = activity.getString(R.string.add_unit_id)
                adView?.adSize = adSize
                adsContainer?.addView(adView)
                val adRequest = AdRequest.Builder().build()
                adView?.loadAd(adRequest)
            } catch (e: Exception) {
                Log.e(AudioRecActivity::class.java.name, e.message, e)
            }
        }
    }

    private inner class DriveSignInController {
        /**
         * Acts only when the Drive provider is a DriveClient. The account, which may be null, is
         * handed over before connecting.
         */
        fun onAccountReceived(account: GoogleSignInAccount?) {
            val provider = CloudProvidersApi.getProviderById(CloudProvidersApi.DRIVE_CLOUD_PROVIDER_ID)
            if (provider is DriveClient) {
                provider.setAccount(account)
                val result = provider.connect(activity.applicationContext)
                // Only a connect result of 0 leads to the toast and to enqueuing with a null file
                // argument.
                if (result == 0) {
                    showCloudUploadToast()
                    CloudProvidersApi.enqueueFile(activity, null)
                }
            }
        }

        fun trySilentSignIn() {
            val client = GoogleSignInHolder.getOrCreate(activity)?.signInClient
            client?.let {
                val task = client.silentSignIn()
                // A silent sign-in that has already finished is handled at once. Otherwise the
                // result is handled when the task completes, and an ApiException there is treated
                // as not signed in and dropped.
                if (task.isSuccessful) {
                    val signInAccountTask = task.result
                    onAccountReceived(signInAccountTask)
                } else {
                    task.addOnCompleteListener { task1: Task<GoogleSignInAccount> ->
                        try {
                            onAccountReceived(task1.getResult(ApiException::class.java))
                        } catch (e: ApiException) {
                            // Not signed in
                        }
                    }
                }
            }
        }

        /**
         * Reads the DRIVE_APP_IS_CONNECTED preference, which defaults to false when absent.
         */
        fun connectIfNeeded() {
            val isDriveAppConnected = AppPreferences.getInstance().getBoolean("DRIVE_APP_IS_CONNECTED", false)
            if(isDriveAppConnected){
                trySilentSignIn()
            } else{
                showCloudUploadToast()
            }
        }
    }

    private inner class FileController {

        /**
         * Keys that no longer match a stored recording are dropped by mapNotNull. For example,
         * three selected keys with one deleted recording share two URIs. A missing intent or key
         * list shares nothing.
         */
        fun onSelectedFilesResult(data: Intent?) {
            data?.let { fileResult ->
                val keys = fileResult.getCharSequenceArrayListExtra("selected_keys")

                keys?.let {
                    val uris = keys.mapNotNull { key ->
                        RecordingsStore.getInstance().getRecording(key.toString())?.getUri(activity)
                    }
                    ShareRecordingJob(activity, ArrayList(uris)).share()
                }
            }
        }

        /**
         * Returns null when the player fragment or its presenter is absent, in which case nothing
         * is imported.
         */
        fun addRecordings(contentUris: Array<Uri>): Unit? {
            return activity.playerFragment?.presenter?.importUris(contentUris)
        }

        fun moveRecordings(fromPath: String, toPath: String): Unit? {
            return activity.playerFragment?.presenter?.importFilesFromPath(fromPath, toPath)
        }
    }
}
