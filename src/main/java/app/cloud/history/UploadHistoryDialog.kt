/*
 * Builds a dialog that lists one provider's upload history. The provider id from the arguments
 * picks both the queue type and the query filter. Each database row becomes an UploadState added
 * to the queue, and the adapter shows that queue.
 */
package app.cloud.history

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.cloud.CloudProvidersApi
import app.cloud.UploadState
import app.cloud.drive.FilteredDriveQueue
import app.cloud.dropbox.FilteredDropBoxQueue
import app.database.DatabaseAccess
import cloud.CloudHistoryAdapter
import com.audioRec.R

/**
 * Lists the upload history (drive_uploaded_history) of the provider named by "provider_id_key",
 * newest first.
 */
class UploadHistoryDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // requireArguments throws when no arguments were set; a missing key reads as 0.
        val providerId = requireArguments().getInt("provider_id_key")
        // Each queue keeps only its own provider's rows (cloud_id 1 = Drive, 0 = Dropbox).
        val queue = if (providerId == CloudProvidersApi.DRIVE_CLOUD_PROVIDER_ID) FilteredDriveQueue() else FilteredDropBoxQueue()
        val adapter = CloudHistoryAdapter(requireContext(), queue)
        // use closes the cursor even when reading a row throws.
        DatabaseAccess.getInstance().rawQuery(
            "SELECT file_name, file_uploaded_date, file_uploaded_status, cloud_id FROM drive_uploaded_history WHERE cloud_id = ? ORDER BY _id DESC",
            arrayOf(providerId.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                queue.addItem(UploadState().apply {
                    path = cursor.getString(0)
                    uploadedDate = cursor.getString(1)
                    // A status of 1 counts as uploaded; any other value counts as not uploaded.
                    isUploaded = cursor.getInt(2) == 1
                    cloudId = cursor.getInt(3)
                })
            }
        }
        // Sent once after every row is in, so observers of the queue see the full list.
        queue.notifyChanged()
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.upload_history)
            .setAdapter(adapter, null)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }
}
