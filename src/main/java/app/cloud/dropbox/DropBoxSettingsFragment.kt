/*
 * Settings screen for the Dropbox provider: a connection status decides whether to start
 * authentication, wait for its result, show connected options or close the host activity. onResume
 * drives the flow, storing a fresh auth token or refreshing an existing connection, syncing the
 * checkboxes and starting uploads of existing recordings, then attaching listeners that write each
 * option straight into preferences. The status survives recreation through the saved instance
 * state, and the disconnect menu item is visible only while the client reports itself available.
 */
package app.cloud.dropbox

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.analytics.EventTracker
import app.audio.files.RecordingsStore
import app.cloud.CloudProvidersApi
import app.cloud.history.UploadHistoryDialog
import app.dialogs.BaseMessageDialog
import app.dialogs.CallbackDialog
import preferences.AppPreferences
import app.ui.binding.FragmentDropboxBinding
import com.audioRec.R
import com.dropbox.core.android.Auth

class DropBoxSettingsFragment : Fragment() {
    private var binding: FragmentDropboxBinding? = null
    /**
     * -1 means not checked yet; 0, 1 and 2 are the values handled by checkConnectionStatus and
     * onResume.
     */
    private var connectionStatus = -1

    /**
     * Resolved at construction; the cast throws if provider 0 is not a DropBoxClient.
     */
    private val client = CloudProvidersApi.getProviderById(0) as DropBoxClient

    private fun checkConnectionStatus() {
        // Any other returned status, such as 2, is only stored so onResume handles it when the
        // fragment resumes.
        connectionStatus = client.connect(requireContext())
        when (connectionStatus) {
            // connected
            0 -> refreshConnectedState(true)
            1 -> activity?.finish()
        }
    }

    /**
     * Valid only between onCreateView and onDestroyView.
     */
    private fun getBinding() = binding!!

    private fun refreshConnectedState(showToast: Boolean) {
        // Rebuilding the menu lets onPrepareOptionsMenu show the disconnect item now that the
        // client is connected.
        requireActivity().invalidateOptionsMenu()
        connectionStatus = 0
        // In onResume this runs before setupListeners, so on first display loading the stored
        // values does not trigger the preference-writing listeners.
        getBinding().uploadOverWiFiCheckBox.isChecked = client.isUploadOnlyOnWifi()
        getBinding().deleteLocalFileAfterUploadCheckBox.isChecked = client.isDeleteLocalFileAfterUpload()
        getBinding().deleteOnCloudTooCheckBox.isChecked = client.isDeleteOnCloudToo()
        if (showToast) {
            Toast.makeText(activity, getString(R.string.upload_to_cloud_message, getString(R.string.dropbox)), Toast.LENGTH_LONG).show()
        }

        // Runs on every resume while connected; a null recordings list is replaced by an empty
        // one.
        CloudProvidersApi.startUploadingExistingFiles(requireContext(), RecordingsStore.getInstance().getRecordings() ?: emptyList())
    }

    private fun handleDisconnect() {
        activity?.invalidateOptionsMenu()
        activity?.finish()

        // Clearing the option keys lets a later connection start from defaults, where onStart
        // treats a missing Wi-Fi-only key as true.
        AppPreferences.getInstance(requireContext()).remove("DROP_BOX_UPLOAD_ONLY_ON_WIFI_KEY")
        AppPreferences.getInstance(requireContext()).remove("DROP_BOX_DELETE_LOCAL_FILE_AFTER_UPLOAD_KEY")
        AppPreferences.getInstance(requireContext()).remove("DROP_BOX_DELETE_ON_CLOUD_TOO_KEY")
    }

    private fun setupListeners() {
        // Authentication is started only when the client is unavailable and no status has been
        // checked, so returning with status 2 does not start it again.
        if (!client.isAvailable(requireContext()) && connectionStatus == -1) {
            checkConnectionStatus()
        }

        binding!!.advancedTextView.setOnClickListener { showOptionsPanel(it) }

        binding!!.uploadOverWiFiCheckBox.setOnCheckedChangeListener { buttonView, isChecked -> onUploadOverWifiChanged(buttonView, isChecked) }
        binding!!.deleteLocalFileAfterUploadCheckBox.setOnCheckedChangeListener { buttonView, isChecked -> onDeleteLocalChanged(buttonView, isChecked) }
        binding!!.deleteOnCloudTooCheckBox.setOnCheckedChangeListener { buttonView, isChecked -> onDeleteCloudChanged(buttonView, isChecked) }
        binding!!.dropBoxHistoryButton.setOnClickListener { showUploadHistory(it) }
    }

    private fun showOptionsPanel(view: View) {
        binding!!.advancedTextView.visibility = View.GONE
        binding!!.deleteLocalFileAfterUploadTitleView.visibility = View.VISIBLE
        binding!!.deleteLocalFileAfterUploadCheckBox.visibility = View.VISIBLE
        binding!!.deleteOnCloudTooTitleView.visibility = View.VISIBLE
        binding!!.deleteOnCloudTooCheckBox.visibility = View.VISIBLE
    }

    private fun onUploadOverWifiChanged(buttonView: CompoundButton, isChecked: Boolean) {
        AppPreferences.getInstance(requireContext()).putBoolean("DROP_BOX_UPLOAD_ONLY_ON_WIFI_KEY", isChecked)
        // Turning the Wi-Fi-only option off shows a warning; turning it on records an analytics
        // event unless the active network is Wi-Fi, including when there is no active network.
        if (!isChecked) {
            val dialog = CallbackDialog.newInstance(BaseMessageDialog.DialogIdentifier.DialogId.DIALOG_ID_REGULAR)
            dialog.setTitleText(getString(R.string.warning))
            dialog.setMessageText(getString(R.string.upload_over_wifi_only_warning))
            dialog.show(requireActivity().supportFragmentManager, "warning")
        } else {
            val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            val activeNetwork = manager?.activeNetworkInfo

            when (activeNetwork?.type) {
                ConnectivityManager.TYPE_WIFI -> { /* WiFi */
                }
                else -> EventTracker.getInstance().track("0")
            }
        }
    }

    private fun onDeleteLocalChanged(buttonView: CompoundButton, isChecked: Boolean) {
        AppPreferences.getInstance(requireContext()).putBoolean("DROP_BOX_DELETE_LOCAL_FILE_AFTER_UPLOAD_KEY", isChecked)
    }

    private fun onDeleteCloudChanged(buttonView: CompoundButton, isChecked: Boolean) {
        AppPreferences.getInstance(requireContext()).putBoolean("DROP_BOX_DELETE_ON_CLOUD_TOO_KEY", isChecked)
    }

    private fun showUploadHistory(it: View) {
        val uploadHistoryDialog = UploadHistoryDialog()
        val args = Bundle()
        // Uses the same provider id as the client field so the dialog shows this provider's
        // history.
        args.putInt("provider_id_key", 0)
        uploadHistoryDialog.arguments = args
        uploadHistoryDialog.show(parentFragmentManager, "upload_history_dialog")
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first drops items added by others before this menu is inflated.
        menu.clear()
        inflater.inflate(R.menu.menu_google_drive, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without saved state the current value, -1 on first creation, is kept.
        connectionStatus = savedInstanceState?.getInt("conn_status", connectionStatus) ?: connectionStatus
        binding = FragmentDropboxBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onStart() {
        super.onStart()
        super.onStart()
        context?.let {
            // When the Wi-Fi-only option is off, the queue is started at once with no specific
            // file.
            if (AppPreferences.getInstance(requireContext()).getBoolean("DROP_BOX_UPLOAD_ONLY_ON_WIFI_KEY", true).not()) {
                CloudProvidersApi.enqueueFile(requireActivity(), null)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.disconnect_from_drive -> {
                // The client is reset before its option keys are cleared and the activity is
                // finished.
                client.reset()
                handleDisconnect()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.findItem(R.id.disconnect_from_drive)?.isVisible = client.isAvailable(requireContext())
    }

    override fun onResume() {
        super.onResume()

        when (connectionStatus) {
            // waiting for the authentication result
            2 -> {
                // A null token means authentication did not produce a token, so the screen is
                // closed.
                if (Auth.getOAuth2Token() != null) {
                    // Store auth token
                    val dropBoxAuthToken = Auth.getOAuth2Token()
                    AppPreferences.getInstance(requireContext()).putString("DROP_BOX_AUTH_TOKEN2", dropBoxAuthToken)
                    refreshConnectedState(true)
                } else {
                    activity?.finish()
                }
            }
            else -> {
                // Statuses other than 2 refresh silently, and only if the client is already
                // usable.
                if (client.isAvailable(requireContext())) {
                    refreshConnectedState(false)
                }
            }
        }

        // Listeners are attached after the state refresh on every resume, replacing those set
        // before.
        setupListeners()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Keeping status 2 lets onResume pick up the auth result after the fragment is recreated.
        outState.putInt("conn_status", connectionStatus)
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Required for onCreateOptionsMenu and onPrepareOptionsMenu to be called.
        setHasOptionsMenu(true)
    }
}
