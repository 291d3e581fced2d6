/*
 * Filters the given recordings through one database query each, enqueues the remaining files and
 * schedules one work run for the whole batch.
 */
package app.uploads

import android.content.Context
import app.cloud.CloudHelpers
import app.cloud.CloudProvider
import app.cloud.CloudProvidersApi
import app.database.DatabaseAccess
import app.recording3.Recording

/**
 * Queues the recordings already on the device for the provider just connected, less those its upload
 * history (drive_uploaded_history) lists as uploaded, then schedules the upload work that drains the queue.
 */
class ExistingRecordingsUploader(private val context: Context, private val provider: CloudProvider) {

    suspend fun upload(recordings: List<Recording>) {
        // Nothing is queued while the provider is not connected.
        if (!provider.isAvailable(context)) {
            return
        }
        // The history queries run on the caller's dispatcher, as nothing here switches thread.
        recordings.filterNot { isUploaded(it) }.forEach { CloudHelpers.enqueuePendingUpload(it.file) }
        // Scheduled even when nothing was enqueued, such as for an empty list.
        CloudProvidersApi.scheduleUploadWork(context)
    }

    private fun isUploaded(recording: Recording): Boolean {
        // Matches on absolute path, provider id as text and status 1; any row means uploaded, and
        // use closes the cursor.
        return DatabaseAccess.getInstance().rawQuery(
            "SELECT _id FROM drive_uploaded_history WHERE file_name = ? AND cloud_id = ? AND file_uploaded_status = 1",
            arrayOf(recording.file.absolutePath, provider.providerId.toString())
        ).use { it.moveToFirst() }
    }
}
