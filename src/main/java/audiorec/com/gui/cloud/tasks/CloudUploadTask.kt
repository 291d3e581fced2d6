/*
 * Drains a database-backed queue of pending cloud uploads: each row of cloud_upload_pending is
 * read and removed, its file goes through the subclass's uploadFile, and the outcome is written
 * back. Successful uploads are logged in drive_uploaded_history, which is trimmed past 300 rows,
 * and may delete the local recording. Results still unfinished are re-inserted into the pending
 * table for a later upload call, and cancellation or errors are routed through that same path.
 */
package audiorec.com.gui.cloud.tasks

import android.content.ContentValues
import android.content.Context
import android.text.TextUtils
import android.util.Log
import core.AppContext
import app.audio.files.RecordingsStore
import app.cloud.PendingFile
import app.cloud.UploadState
import app.database.DatabaseAccess
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlinx.coroutines.isActive
import recordpath.PathProviderHolder

abstract class CloudUploadTask {

    /**
     * Transfers one file and returns its state; throwing UploadCancelledException instead hands
     * back the session id and written size so the progress is kept.
     */
    protected abstract suspend fun uploadFile(file: PendingFile): UploadState

    /**
     * Records a fresh state carrying only path, session and written size; it reaches
     * cloud_upload_pending only if a new UploadState reports neither uploaded nor finished.
     */
    private fun queuePendingUpload(file: PendingFile) {
        recordUploadResults(listOf(UploadState().apply {
            sessionId = file.sessionId
            path = file.file.absolutePath
            writtenSize = file.writtenSize
        }), false)

    }

    /**
     * Rows come in ascending _id order, and each row is deleted as it is taken, so a file stays
     * queued only if its outcome re-inserts it. A failed query yields an empty list.
     */
    private fun loadPendingUploads(context: Context): List<PendingFile> {
        val cursor = try {
            DatabaseAccess.getInstance().queryAscending("cloud_upload_pending", "_id")
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        val result = mutableListOf<PendingFile>()

        if (cursor == null)
            return result
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val fullPath = cursor.getString(1)
            val sessionId = cursor.getString(2)
            val writtenSize = cursor.getLong(3)
            resolveFile(context, fullPath)?.let {
                result.add(PendingFile(it, sessionId, writtenSize))
                DatabaseAccess.getInstance().delete("cloud_upload_pending", "file_name=?", arrayOf(fullPath))
            }
            cursor.moveToNext()
        }

        if (!cursor.isClosed)
            cursor.close()
        return result
    }

    /**
     * A name without a separator is taken as relative to the recording directory, e.g. a.wav
     * becomes a.wav inside it; otherwise the name is used as given. Never returns null.
     */
    private fun resolveFile(c: Context, name: String): File? {
        val f = if (TextUtils.indexOf(name, File.separator) > -1) {
            File(name)
        } else {
            val dir = PathProviderHolder.getInstance().getRecordingDir(c)
            File(dir, name)
        }
        return f
    }

    /**
     * Uploaded results go to the history table, results neither uploaded nor finished go back to
     * the pending table, and a finished but not uploaded result is recorded nowhere.
     */
    private fun recordUploadResults(result: List<UploadState>, deleteFile: Boolean) {
        for (resp in result) {
            if (resp.isUploaded) {
                Log.e("CloudUploadTask", "[Upload with success] Insert into CLoud Upload History table")

                if (deleteFile) {
                    Log.e("CloudUploadTask", "[Upload with success] Delete recording from device because of settings("+resp.path)
                    RecordingsStore.getInstance().deleteFile(AppContext.context,
                        RecordingsStore.getInstance().getRecording(resp.path), true)
                }
                val cv = ContentValues().apply {
                    put("file_name", resp.path)
                    put("file_uploaded_date", resp.uploadedDate)
                    put("file_uploaded_status", if (resp.isUploaded) 1 else 0)
                    put("file_deleted_locally", if (resp.isFinished) 1 else 0)
                    put("cloud_id", resp.cloudId)
                }

                try {
                    DatabaseAccess.getInstance().insert("drive_uploaded_history", cv)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                val rowCount: Long? = try {
                    DatabaseAccess.getInstance().countRows("drive_uploaded_history", "_id").toLong()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }

                if (rowCount != null && rowCount > 300) {
                    // Keeps the history near 300 rows while removing at least 3 at a time: 301
                    // rows removes max(3, 1) = 3, 350 rows removes 50.
                    val excessRows = max(3L, rowCount - 300).toInt()
                    try {
                        DatabaseAccess.getInstance()
                            .deleteLimited(
                                "drive_uploaded_history", // table
                                "_id", // idColumn
                                0, // offset
                                excessRows // limit
                            )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } else if (!resp.isFinished) {
                Log.e("CloudUploadTask", "[Upload failed] Insert into CLoud Upload History table")
                val v = ContentValues().apply {
                    put("file_name", resp.path)
                    put("session_id", resp.sessionId)
                    put("written_size", resp.writtenSize)
                }

                DatabaseAccess.getInstance().insert("cloud_upload_pending", v)
            }
        }
    }

    /**
     * The whole queue is loaded and emptied before any upload starts, so files re-queued during
     * this run wait for the next call.
     */
    suspend fun upload(context: Context, deleteFile: Boolean) {
        val uploadable = loadPendingUploads(context)
        uploadable.forEachIndexed { i, f ->
            // Once the job is no longer active, put this file and the ones after it back in the
            // queue and stop
            if (!coroutineContext.isActive) {
                uploadable.drop(i).forEach { queuePendingUpload(it) }
                return
            }
            try {
                val result = uploadFile(f)
                recordUploadResults(listOf(result), deleteFile)
            } catch (e: UploadCancelledException) {
                recordUploadResults(listOf(UploadState().apply {
                    sessionId = e.sessionId
                    path = e.path
                    writtenSize = e.writtenSize
                }), false)
            } catch (e: Exception) {
                // Any other failure, including a plain CancellationException, re-queues the file
                // with the progress it was loaded with.
                e.printStackTrace()
                queuePendingUpload(f)
            }
        }
    }

    inner class UploadCancelledException : CancellationException() {
        var path: String? = null
        var sessionId: String? = null
        var writtenSize = 0L
    }

    companion object
}
