/*
 * Settings screen for the Drive provider. On every resume it reuses the last signed-in Google
 * account, or starts the sign-in activity when there is none, then passes the account to the
 * shared DriveClient and connects. After a successful connect it syncs the checkboxes and starts
 * uploading the existing recordings. The checkbox listeners write straight to the preference keys
 * that DriveClient reads. The disconnect menu item shows only while the client is available, and
 * choosing it resets the client, clears those preferences and finishes the activity. The view
 * binding is valid only between onCreateView and onDestroyView.
 */
package app.cloud.drive

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.analytics.EventTracker
import app.audio.files.RecordingsStore
import app.cloud.CloudProvidersApi
import app.cloud.history.UploadHistoryDialog
import preferences.AppPreferences
import app.dialogs.BaseMessageDialog
import app.dialogs.CallbackDialog
import app.ui.binding.FragmentGoogleDriveBinding
import com.audioRec.R
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException

class DriveSettingsFragment : Fragment() {

    private var _binding: FragmentGoogleDriveBinding? = null
    /**
     * Throws when it is used outside the view's lifetime, because _binding is null then.
     */
    private val binding get() = _binding!!

    /**
     * The cast runs when the fragment is constructed, and it throws ClassCastException if the
     * provider registered under the Drive id is not a DriveClient.
     */
    private val driveClient = CloudProvidersApi.getProviderById(CloudProvidersApi.DRIVE_CLOUD_PROVIDER_ID) as DriveClient

    @SuppressLint("LongLogTag")
    @Suppress("deprecation")
    private fun handleSignInIntent(data: Intent) {
        GoogleSignIn
                .getSignedInAccountFromIntent(data)
                .addOnSuccessListener {
                    // The listener runs asynchronously, so the fragment may already be detached,
                    // and requireContext below would then throw.
                    if (context == null) return@addOnSuccessListener
                    driveClient.setAccount(it)
                    val result = driveClient.connect(requireContext())
                    // RESULT_OK leads to refreshUi(true), which also shows the upload toast;
                    // RESULT_CANCELED and RESULT_ERROR leave the screen unchanged.
                    if (result == DriveClient.RESULT_OK) {
                        refreshUi(true)
                    }
                }
    }

    private fun refreshUi(showToast: Boolean) {
        // Invalidating the menu makes onPrepareOptionsMenu run again, so the disconnect item
        // matches the new connection state.
        activity?.invalidateOptionsMenu()
        binding.uploadOverWiFiCheckBox.isChecked = driveClient.isUploadOnlyOnWifi()
        binding.deleteLocalFileAfterUploadCheckBox.isChecked = driveClient.isDeleteLocalAfterUpload()
        binding.deleteOnCloudTooCheckBox.isChecked = driveClient.isDeleteOnCloudToo()

        if (showToast) {
            Toast.makeText(
                    activity,
                    getString(R.string.upload_to_cloud_message, getString(R.string.google_drive)),
                    Toast.LENGTH_LONG
            ).show()
        }
        // Runs on every successful refresh, including each resume, and sends an empty list when
        // the store returns null.
        CloudProvidersApi.startUploadingExistingFiles(
            requireContext(),
            RecordingsStore.getInstance().getRecordings() ?: listOf()
        )
    }

    private fun resetState() {
        activity?.invalidateOptionsMenu()
        activity?.finish()
        // With the keys removed, the defaults apply on the next connection: Wi‑Fi only is true and
        // both delete options are false.
        AppPreferences.getInstance().remove(DriveClient.PREF_DRIVE_UPLOAD_ONLY_ON_WIFI)
        AppPreferences.getInstance().remove(DriveClient.PREF_DRIVE_DELETE_LOCAL_FILE_AFTER_UPLOAD)
        AppPreferences.getInstance().remove(DriveClient.PREF_DRIVE_DELETE_ON_CLOUD_TOO)
    }

    @Suppress("deprecation")
    private fun startSignIn() {
        activity ?: return

        // When the holder yields no sign-in client or intent, nothing is launched and the screen
        // stays as it is.
        val googleSignInIntent = GoogleSignInHolder
                .reset(requireActivity())
                .signInClient
                ?.signInIntent

        googleSignInIntent?.let { startActivityForResult(it, RC_SIGN_IN) }
    }

    private fun setupListeners() {
        binding.advancedTextView.setOnClickListener {
            binding.advancedTextView.visibility = View.GONE
            binding.deleteLocalFileAfterUploadTitleView.visibility = View.VISIBLE
            binding.deleteLocalFileAfterUploadCheckBox.visibility = View.VISIBLE
            binding.deleteOnCloudTooTitleView.visibility = View.VISIBLE
            binding.deleteOnCloudTooCheckBox.visibility = View.VISIBLE
        }

        // The preference is saved before anything else, so the warning dialog never undoes the
        // change.
        binding.uploadOverWiFiCheckBox.setOnCheckedChangeListener { _, isChecked ->
            AppPreferences.getInstance().putBoolean(DriveClient.PREF_DRIVE_UPLOAD_ONLY_ON_WIFI, isChecked)

            // Unchecking only shows the warning and returns, which skips the network check below.
            if (!isChecked) {
                CallbackDialog
                        .newInstance(BaseMessageDialog.DialogIdentifier.DialogId.DIALOG_ID_REGULAR)
                        .apply {
                            setTitleText(this@DriveSettingsFragment.getString(R.string.warning))
                            setMessageText(this@DriveSettingsFragment.getString(R.string.upload_over_wifi_only_warning))
                        }
                        .show(requireActivity().supportFragmentManager, "warning")
                return@setOnCheckedChangeListener
            }
            // When the option is turned on, the current network type is read, and an event is
            // tracked when it is not Wi‑Fi.
            val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            val isConnectedToWifi = connectivityManager?.activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI

            if (!isConnectedToWifi) {
                EventTracker.getInstance().track("1")
            }
        }

        binding.deleteLocalFileAfterUploadCheckBox.setOnCheckedChangeListener { _, isChecked ->
            AppPreferences.getInstance().putBoolean(DriveClient.PREF_DRIVE_DELETE_LOCAL_FILE_AFTER_UPLOAD, isChecked)
        }

        binding.deleteOnCloudTooCheckBox.setOnCheckedChangeListener { _, isChecked ->
            AppPreferences.getInstance().putBoolean(DriveClient.PREF_DRIVE_DELETE_ON_CLOUD_TOO, isChecked)
        }

        binding.driveHistoryButton.setOnClickListener {
            val dialog = UploadHistoryDialog()
            val bundle = Bundle()
            // The history dialog gets the Drive provider id under this key so that it can show
            // this provider's history.
            bundle.putInt("provider_id_key", CloudProvidersApi.DRIVE_CLOUD_PROVIDER_ID)
            dialog.arguments = bundle
            dialog.show(parentFragmentManager, "upload_history_dialog")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        // Clearing first leaves only the Drive menu items in place of any inherited entries.
        menu.clear()
        menuInflater.inflate(R.menu.menu_google_drive, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentGoogleDriveBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onOptionsItemSelected(item: MenuItem) =
            if (item.itemId == R.id.disconnect_from_drive) {
                driveClient.reset()
                resetState()
                true
            } else {
                super.onOptionsItemSelected(item)
            }

    override fun onPrepareOptionsMenu(menu: Menu) {
        val disconnectItem = menu.findItem(R.id.disconnect_from_drive)
        // Disconnect is shown only while a Drive service exists.
        disconnectItem?.isVisible = driveClient.isAvailable(requireContext())
    }

    override fun onResume() {
        super.onResume()

        // With no context or no previously signed-in account, sign-in is started and connecting is
        // skipped. The result then arrives in onActivityResult.
        val account = context?.let { GoogleSignIn.getLastSignedInAccount(it) } ?: run {
            startSignIn()
            return
        }

        driveClient.setAccount(account)

        val result = driveClient.connect(requireContext())
        if (result == DriveClient.RESULT_OK) {
            refreshUi(false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupListeners()
    }

    @Suppress("deprecation")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RC_SIGN_IN) {
            // This result is used only to log the ApiException status code; the flow below does
            // not depend on it.
            try {
                GoogleSignIn
                        .getSignedInAccountFromIntent(data)
                        .getResult(ApiException::class.java)
            } catch (exception: ApiException) {
                exception.statusCode.let { code ->
                    Log.e("Drive", code.toString())
                }
            }

            // A cancelled sign-in or missing data shows an error toast and closes the screen.
            if (resultCode == Activity.RESULT_OK && data != null) {
                handleSignInIntent(data)
                return
            }
            Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show()
            activity?.finish()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu is never invoked, and the disconnect item would
        // not exist.
        setHasOptionsMenu(true)
    }

    companion object {
        // Request codes
        private const val RC_SIGN_IN = 1
    }

}
