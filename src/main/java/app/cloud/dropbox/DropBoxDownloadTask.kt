/*
 * Downloads a cloud file into the local file set up by the base class, logging the outcome and
 * removing the local file when the transfer throws.
 */
package app.cloud.dropbox

import android.content.Context
import android.util.Log
import app.cloud.CloudDownloadTask
import app.cloud.CloudFile
import com.dropbox.core.v2.DbxClientV2

class DropBoxDownloadTask(private val client: DbxClientV2?) : CloudDownloadTask() {
    override suspend fun download(context: Context, cloudFile: CloudFile) {
        if (client == null ) {
            return
        }

        // The base download runs first; the transfer below then writes into the inherited
        // outputStream and names the inherited file.
        super.download(context, cloudFile)

        try {
            // extraData is passed as the Dropbox path to fetch.
            val metadata = client.files().download(cloudFile.extraData).download(outputStream)
            if (metadata.size > 0) {
                Log.i("DropBoxDownloadTask", "[DropBox download] - successfully downloaded ${file.name}")
            }
            else {
                Log.i("DropBoxDownloadTask", "[DropBox download] - failed to download ${file.name}")
            }
        } catch (e: Exception) {
            Log.e("DropBoxDownloadTask", e.message, e)

            // Deleting on failure keeps a partial download from staying on disk.
            file.delete()
        }
    }
}
