/*
 * Renames every Drive file whose name and MIME type match a local file. It first finds the matches
 * with a Drive query, then updates the name of each one in turn. With a null client, renaming does
 * nothing.
 */
package app.cloud.drive

import android.util.Log
import app.audio.StorageUtils
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import java.io.IOException

class DriveRenameTask(private val drive: Drive?) {

    private fun findFiles(name: String, mime: String): List<File> {
        // Quotes and backslashes inside Drive query literals must be escaped
        val safeName = name.replace("\\", "\\\\").replace("'", "\\'")
        // Assumes a non-null client, which renameFile checks before calling. The query has no
        // parent filter, so matches in any folder are returned.
        val result = drive!!.files().list()
            .setQ(
                """
            mimeType='$mime'
            and name='$safeName'
            and trashed=false """
            )
            .execute()
        return result.files
    }

    suspend fun renameFile(file: java.io.File, newName: String): Unit {
        if (drive == null) {
            return Unit
        }
        try {
            val name = file.name
            val mime = StorageUtils.getMimeType(file)
            val matchingFiles = findFiles(name, mime)
            // Each update is tried on its own, so a failed rename is logged and the others still
            // run. Non-IO exceptions from the lookup reach the caller.
            for (mFile in matchingFiles) {
                val driveFile = File().setName(newName)
                try {
                    drive.files().update(mFile.id, driveFile).execute()
                    Log.i("GoogleDriveRenameTask", "[Drive rename] - successfully renamed " + mFile.name)
                } catch (e: Exception) {
                    Log.e("GoogleDriveRenameTask", e.message, e)
                }
            }
        } catch (e: IOException) {
            Log.e("GoogleDriveRenameTask", e.message, e)
        }
        return Unit
    }
}
