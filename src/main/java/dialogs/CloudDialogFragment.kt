/*
 * Bottom sheet that lists the cloud providers. A tap starts AutoUploadToCloudActivity with the
 * chosen provider's id in the cloud_id extra, then closes the sheet.
 */
package dialogs

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.cloud.CloudProvidersApi
import app.ui.binding.CloudProviderChooserSheetBinding
import audiorec.com.gui.cloud.ui.AutoUploadToCloudActivity
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The cloud chooser: one row per provider (Dropbox id 0, Drive id 1); a tap opens that provider's settings
 * screen, where it is connected.
 */
class CloudDialogFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = CloudProviderChooserSheetBinding.inflate(inflater, container, false)
        binding.dropBoxTextView.setOnClickListener { openProvider(0) }
        binding.driveTextView.setOnClickListener { openProvider(CloudProvidersApi.DRIVE_CLOUD_PROVIDER_ID) }
        return binding.root
    }

    private fun openProvider(providerId: Int) {
        startActivity(Intent(requireContext(), AutoUploadToCloudActivity::class.java).putExtra("cloud_id", providerId))
        // Dismissing after startActivity removes the sheet, so it is gone when the user comes back
        // from the provider screen.
        dismiss()
    }
}
