/*
 * Keeps a pending-upload table free of duplicate paths and looks up a Drive folder by a fixed
 * name. enqueuePendingUpload queries cloud_upload_pending for the file's absolute path and inserts
 * a row only when none exists. getFolderId asks Drive for an untrashed folder with that name and
 * returns the first match's id.
 */
package app.cloud

import android.content.ContentValues
import android.database.Cursor
import android.util.Log
import app.database.DatabaseAccess
import com.google.api.services.drive.Drive
import java.io.File

class CloudHelpers {
    companion object {

        fun enqueuePendingUpload(file: File?) {
            if (file == null) {
                return
            }
            // Single quotes are doubled so the path stays a valid SQL string literal
            val query = """
                            SELECT _id FROM
                            cloud_upload_pending
                            WHERE file_name
                            == '${file.absolutePath.replace("'", "''")}'
                        """
            var cursor: Cursor? = null
            try {
                cursor = DatabaseAccess.getInstance().rawQuery(query, null)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // A null cursor means the lookup threw, and then nothing is inserted; a cursor with no
            // first row means the path is not queued yet. The cursor is closed on both branches.
            if (cursor != null && !cursor.moveToFirst()) {
                val values = ContentValues()
                values.put(
                    "file_name",
                    file.absolutePath
                )
                try {
                    DatabaseAccess.getInstance().insert(
                        "cloud_upload_pending",
                        values
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    cursor.close()
                }
            } else {
                cursor?.close()
            }
        }

        /**
         * Returns null when drive is null (the !! throws inside the try and is logged), when the
         * query fails or when no folder matches; if several match, the first one listed wins.
         */
        fun getFolderId(drive: Drive?): String? {
            var folderId: String? = null
            try {
                val fileList = drive!!.files().list()
                    .setQ(
                        """
                    mimeType='application/vnd.google-apps.folder'
                    and name='AudioRec Recordings'
                    and trashed=false """
                    )
                    .execute()
                if (fileList.files.size > 0) {
                    folderId = fileList.files[0].id
                }
            } catch (e: Exception) {
                Log.e("CloudHelpers", e.message, e)
            }
            return folderId
        }
    }
}
