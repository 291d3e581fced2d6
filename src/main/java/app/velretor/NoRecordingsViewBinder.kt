/*
 * Switches the player screen between the player UI group and an empty-state panel of icon, title,
 * description and action buttons, based on storage permission and
 * ExtraCardController.shouldShowCard. Views are taken from the binding once, at construction. The
 * init block attaches click handlers that forward to the presenter's permission manager, the app
 * settings screen or the fragment's listener. updateVisibility sets the visibility of all eight
 * views on every call, so it can be rerun after permission or recording changes.
 * showPermissionDeniedState only swaps the grant button for the settings button and changes the
 * description.
 */
package app.velretor

import android.Manifest
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import app.ui.binding.PlayerFragmentBinding
import app.ui.helpers.AppUtils
import com.audioRec.R

class NoRecordingsViewBinder(
    private val playerFragmentPresenter: PlayerPresenter,
    private val extraCardController: ExtraCardController,
    binding: PlayerFragmentBinding
) {

    private val noRecordingsIcon: ImageView = binding.noRecordingsIcon
    private val noDataTitleTextView: TextView = binding.noDataTitleTextView
    private val noDataDescriptionTextView: TextView = binding.noDataDescriptionTextView
    private val grantPermissionsButton: Button = binding.grantPermissionsActionButton
    private val velreTorButton: Button = binding.velreTorActionButton
    private val recordButton: Button = binding.recordActionButton
    private val openSettingsButton: Button = binding.openSettingsActionButton
    private val playerUiGroup: Group = binding.playerUiController

    init {
        // The grant and settings buttons get listeners only on API 23 and above, where runtime
        // permissions exist. Below that, tapping them does nothing.
        if (Build.VERSION.SDK_INT >= 23) {
            grantPermissionsButton.setOnClickListener {
                onGrantPermissionsClick(this, it)
            }

            openSettingsButton.setOnClickListener {
                onOpenSettingsClick(this, it)
            }
        }

        recordButton.setOnClickListener {
            onRecordClick(this, it)
        }

        velreTorButton.setOnClickListener {
            onImportClick(this, it)
        }
    }

    /**
     * Leaves the title, icon and other buttons as updateVisibility last set them. A later
     * updateVisibility call sets openSettingsButton back to GONE.
     */
    fun showPermissionDeniedState() {
        grantPermissionsButton.visibility = View.GONE
        openSettingsButton.visibility = View.VISIBLE
        noDataDescriptionTextView.text =
            playerFragmentPresenter.fragment.getString(R.string.read_external_storage_permission_rationale)
    }

    fun updateVisibility() {
        val hasPermission = playerFragmentPresenter.permissionManager.hasStoragePermission()

        // The empty state appears without storage permission or when shouldShowCard is true (no
        // recordings). In every other case, only the player group is visible.
        if (!hasPermission || extraCardController.shouldShowCard()) {
            // shouldShow is true on API 29 and above whatever the grant, or when
            // READ_EXTERNAL_STORAGE is held. Example: API 28 without the permission gives false,
            // so the permission-required texts and the grant button appear instead of the record
            // and import buttons.
            val shouldShow =
                Build.VERSION.SDK_INT >= 29 ||
                        AppUtils.hasPermissions(
                            playerFragmentPresenter.fragment.activity,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        )

            if (shouldShow) {
                noDataDescriptionTextView.text =
                    playerFragmentPresenter.fragment.getString(R.string.no_recordings_description)
                noDataTitleTextView.text =
                    playerFragmentPresenter.fragment.getString(R.string.no_recordings)
            } else {
                noDataDescriptionTextView.text =
                    playerFragmentPresenter.fragment.getString(R.string.read_external_storage_permission_explanation)
                noDataTitleTextView.text =
                    playerFragmentPresenter.fragment.getString(R.string.disk_permission_required)
            }

            noRecordingsIcon.visibility = View.VISIBLE
            noDataTitleTextView.visibility = View.VISIBLE
            noDataDescriptionTextView.visibility = View.VISIBLE
            // The record and import buttons appear together, and the grant button appears exactly
            // when they do not.
            recordButton.visibility = if (shouldShow) View.VISIBLE else View.GONE
            velreTorButton.visibility = if (shouldShow) View.VISIBLE else View.GONE
            grantPermissionsButton.visibility = if (shouldShow) View.GONE else View.VISIBLE
            // The settings button is hidden here even after showPermissionDeniedState made it
            // visible.
            openSettingsButton.visibility = View.GONE
            playerUiGroup.visibility = View.GONE
        } else {
            // The else branch hides every empty-state view, so only the player group is visible.
            noRecordingsIcon.visibility = View.GONE
            noDataTitleTextView.visibility = View.GONE
            noDataDescriptionTextView.visibility = View.GONE
            recordButton.visibility = View.GONE
            velreTorButton.visibility = View.GONE
            grantPermissionsButton.visibility = View.GONE
            openSettingsButton.visibility = View.GONE
            playerUiGroup.visibility = View.VISIBLE
        }
    }

    companion object {
        private fun onGrantPermissionsClick(binder: NoRecordingsViewBinder, view: View) {
            with(binder.playerFragmentPresenter) {
                permissionManager.requestPermission(fragment)
            }
        }

        private fun onOpenSettingsClick(binder: NoRecordingsViewBinder, view: View) {
            // Nothing opens when the fragment is detached and activity is null.
            binder.playerFragmentPresenter.fragment.activity?.let { activity ->
                AppUtils.openAppSettings(activity)
            }
        }

        private fun onRecordClick(binder: NoRecordingsViewBinder, view: View) {
            // listener is nullable. With no listener attached, the tap is ignored.
            binder.playerFragmentPresenter.fragment.listener?.onRecordClicked()
        }

        private fun onImportClick(binder: NoRecordingsViewBinder, view: View) {
            binder.playerFragmentPresenter.fragment.listener?.onImportClicked()
        }
    }
}
