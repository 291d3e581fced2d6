/*
 * Lists the entries of the Dropbox root folder as CloudFile values, returning an empty list
 * without a client or on any error.
 */
package app.cloud.dropbox

import android.util.Log
import app.cloud.CloudFile
import com.dropbox.core.v2.DbxClientV2

class DropBoxListFilesTask(private val client: DbxClientV2?) {
    suspend fun listFiles(): List<CloudFile> {
        if (client == null) {
            return emptyList()
        }

        try {
            // Only the entries of this single listFolder call are mapped.
            val all = client.files().listFolder("").entries

            return all.map { file ->
                CloudFile(file.name, file.pathLower)
            }
        } catch (e: Exception) {
            Log.e("DbxListCloudFilesTask", e.message, e)
        }

        return emptyList()
    }
}
