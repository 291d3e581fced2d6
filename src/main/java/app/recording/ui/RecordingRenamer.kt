/*
 * Renames a recording's file within its folder, keeping the extension, then updates the rest of
 * the app. On success it refreshes the recording from the renamed file, optionally calls
 * CloudProvidersApi, broadcasts ACTION_FILE_RENAMED with the new and old paths, notifies
 * RecordingsStore, and moves the drive upload history row to the new path.
 */
package app.recording.ui

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import app.audio.files.AudioFileFactory
import app.audio.files.RecordingsStore
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.cloud.CloudProvidersApi
import app.database.DatabaseAccess
import core.AppContext
import app.files.extension
import app.recording3.Recording
import java.io.File

class RecordingRenamer(
        private val recording: Recording?,
        private val newName: String?,
        private val notifyMediaStore: Boolean
) {

    /**
     * Returns false with no side effects when either constructor value is null; otherwise it
     * returns renameTo's result, and the follow-up steps run only when that is true.
     */
    fun rename(context: Context): Boolean {
        if (recording != null && newName != null) {
            val originalFile = recording.file
            val oldPath = originalFile.absolutePath
            val extension: String = originalFile.extension()
            // Example: for /rec/a.m4a with extension() giving m4a and newName b, the target is
            // /rec/b.m4a.
            val newPath = File(originalFile.parentFile, "$newName.$extension").absolutePath
            val newFile = File(newPath)
            val success = originalFile.renameTo(newFile)

            if (success) {
                val audioFileResult = AudioFileFactory.open(newFile)
                // The recording is refreshed from the file at its new path; open must return
                // non-null here.
                recording.copyFrom(audioFileResult!!)

                if (notifyMediaStore) {
                    CloudProvidersApi.renameFile(context, originalFile, newFile.name)
                }

                // The action and extra keys match those FileEventReceiver dispatches on, with the
                // new path as file_id.
                val intent = Intent("ACTION_FILE_RENAMED")
                intent.putExtra("file_id", newFile.absolutePath)
                intent.putExtra("old_file_id", originalFile.absolutePath)
                LocalBroadcastManager.getInstance(AppContext.context).sendBroadcast(intent)
                RecordingsStore.getInstance().onFileRenamed(newFile.absolutePath)
                // The upload history follows the rename, so the renamed recording still counts as uploaded.
                DatabaseAccess.getInstance().update("drive_uploaded_history",
                        ContentValues().apply { put("file_name", newPath) }, "file_name = ?", arrayOf(oldPath))
            }

            return success
        } else {
            return false
        }
    }
}
