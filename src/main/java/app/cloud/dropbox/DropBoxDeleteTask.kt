/*
 * Deletes the root-level Dropbox file named like the given local file, only after a name search
 * finds exactly one match.
 */
package app.cloud.dropbox

import android.util.Log
import com.dropbox.core.v2.DbxClientV2
import java.io.File

class DropBoxDeleteTask(private val client: DbxClientV2?) {
    suspend fun deleteFile(file: File) {
        if (client == null) {
            return
        }

        try {
            val result = client.files().searchBuilder("", file.name).start()
            // Zero or several matches are ambiguous, so nothing is deleted; errors are only
            // logged.
            if (result.matches.size != 1) {
                return
            }
            client.files().delete("/" + file.name)
            Log.i("DropBoxDeleteTask", "[DropBox delete] - successfully deleted ${file.name}")
        } catch (e: Exception) {
            Log.e("DropBoxDeleteTask", e.message, e)
        }
    }
}
