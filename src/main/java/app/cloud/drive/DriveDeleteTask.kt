/*
 * Deletes the Drive copy of a local file. It searches Drive for a non-trashed file with the same
 * name and MIME type and deletes the first match. Any exception is logged and swallowed, so the
 * caller never sees a failure.
 */
package app.cloud.drive

import android.util.Log
import app.audio.StorageUtils
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File

class DriveDeleteTask(
        private val drive: Drive?
) {

    private fun findFile(fileName: String, mimeType: String): File? {
        // Quotes and backslashes must be escaped inside Drive query literals
        val escapedName = fileName.replace("\\", "\\\\").replace("'", "\\'")
        // The non-null assertion holds because deleteFromDrive returns early when drive is null.
        val fileList = drive!!.files().list()
                .setQ("""
            mimeType='$mimeType'
            and name='$escapedName'
            and trashed=false """)
                .execute()
        // When several files match, only the first one returned by the list call is used.
        return if (fileList.getFiles().size > 0) fileList.getFiles().get(0) else null
    }

    suspend fun deleteFromDrive(fileToDelete: java.io.File) {
        try {
            drive ?: return
            val fileName = fileToDelete.name
            val mimeType = StorageUtils.getMimeType(fileToDelete)

            // When no file matches, nothing is deleted and nothing is logged.
            findFile(fileName, mimeType)
                    ?.let {
                        drive.files().delete(it.id).execute()
                        Log.i(
                                TAG,
                                "[Drive delete] - successfully deleted " + fileToDelete.name
                        )
                    }
        } catch (cause: Exception) {
            Log.e(TAG, cause.message, cause)
        }
    }

    companion object {
        private const val TAG = "GoogleDriveDeleteTask"
    }
}
