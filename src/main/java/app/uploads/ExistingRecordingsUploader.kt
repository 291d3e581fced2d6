package app.uploads

import android.content.Context
import app.cloud.CloudHelpers
import app.cloud.CloudProvider
import app.cloud.CloudProvidersApi
import app.recording3.Recording

/**
 * Queues the recordings already on the device for the provider just connected, then schedules the
 * upload work that drains the queue.
 */
class ExistingRecordingsUploader(private val context: Context, private val provider: CloudProvider) {

    suspend fun upload(recordings: List<Recording>) {
        // Nothing is queued while the provider is not connected.
        if (!provider.isAvailable(context)) {
            return
        }
        recordings.forEach { CloudHelpers.enqueuePendingUpload(it.file) }
        CloudProvidersApi.scheduleUploadWork(context)
    }
}
