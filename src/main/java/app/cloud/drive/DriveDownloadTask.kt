/*
 * Streams a Drive file, whose id is taken from CloudFile.extraData, into the inherited
 * outputStream and file. On any failure it deletes the partial local file.
 */
package app.cloud.drive

import android.content.Context
import android.util.Log
import app.cloud.CloudDownloadTask
import app.cloud.CloudFile
import com.google.api.services.drive.Drive

class DriveDownloadTask(private val drive: Drive?) : CloudDownloadTask() {

    override suspend fun download(context: Context, cloudFile: CloudFile) {
        // Returns before super.download, so nothing local is prepared when there is no service.
        drive ?: return
        super.download(context, cloudFile)

        try {
            val downloadId = cloudFile.extraData

            drive.files().get(downloadId).executeMediaAndDownloadTo(outputStream)

            Log.i(TAG, "[GoogleDrive download] - successfully downloaded ${file.name}")
        } catch (cause: Exception) {
            Log.e(TAG, cause.message, cause)
            // Removes the partial file so that an incomplete copy is not kept.
            file.delete()
        }
    }

    companion object {
        private const val TAG = "GoogleDriveDownloadTask"
    }
}
