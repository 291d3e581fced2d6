/*
 * Lists the files in the app's Drive folder as CloudFile name and id pairs. It returns an empty
 * list when there is no client, when the folder id is empty, or when the call fails.
 */
package app.cloud.drive

import android.text.TextUtils
import android.util.Log
import app.cloud.CloudFile
import app.cloud.CloudHelpers
import com.google.api.services.drive.Drive

class DriveListFilesTask(private val drive: Drive?) {

    suspend fun listFiles(): List<CloudFile> {
        val driveInstance = drive ?: return emptyList()
        val folderId = CloudHelpers.getFolderId(driveInstance)
        if (TextUtils.isEmpty(folderId)) {
            return emptyList()
        }

        return try {
            val result = driveInstance.files().list()
                .setQ(" '$folderId' in parents and trashed=false ")
                .execute()
            // Only direct children of the folder that are not trashed reach this mapping. Any
            // exception is logged and also yields an empty list.
            result.files.map { CloudFile(it.name, it.id) }
        } catch (e: Exception) {
            Log.e("DriveListFilesTask", e.message, e)
            emptyList()
        }
    }
}
