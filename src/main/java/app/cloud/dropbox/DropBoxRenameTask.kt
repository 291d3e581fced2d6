/*
 * Renames a Dropbox file found by a name search for the local file's name, moving it to a path
 * with the new name.
 */
package app.cloud.dropbox

import android.text.TextUtils
import android.util.Log
import app.cloud.CloudProvidersApi
import com.dropbox.core.DbxException
import com.dropbox.core.InvalidAccessTokenException
import com.dropbox.core.v2.DbxClientV2
import java.io.File

class DropBoxRenameTask(private val client: DbxClientV2?) {
    suspend fun renameFile(file: File, newFileName: String) {
        if (client == null) {
            return
        }

        try {
            val result = client.files().searchBuilder("", file.name).start()
            // Only an unambiguous single match is renamed.
            if (result.matches.size != 1) {
                return
            }

            val oldPath = result.matches[0].metadata.pathLower
            // Case-insensitive replace of the stored name inside the lower-cased path, e.g.
            // "/rec.m4a" with name "Rec.m4a" and new name "b.m4a" gives "/b.m4a".
            val newFilePath = oldPath.replace(result.matches[0].metadata.name, newFileName, true)
            // If the replacement leaves the path unchanged, no move is sent.
            if (!TextUtils.equals(oldPath, newFilePath)) {
                client.files().move(oldPath, newFilePath)
                Log.i("DropBoxRenameTask", "[DropBox rename] - successfully renamed ${file.name}")
            }
        } catch (e: InvalidAccessTokenException) {
            Log.e("DropBoxRenameTask", e.message, e)
            // An invalid token resets the provider with id 0, the same id the settings screen
            // casts to DropBoxClient; other non-Dropbox exceptions propagate.
            val provider = CloudProvidersApi.getProviderById(0)
            provider?.reset()
        } catch (e: DbxException) {
            Log.e("DropBoxRenameTask", e.message, e)
        }
    }
}
