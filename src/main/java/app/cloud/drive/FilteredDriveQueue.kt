package app.cloud.drive

import app.cloud.CloudProvidersApi
import app.cloud.UploadQueue
import app.cloud.UploadState

class FilteredDriveQueue : UploadQueue() {

    override fun addItem(item: UploadState) {
        // Items of another provider are dropped without being queued.
        if (matchesCloudId(item, CloudProvidersApi.DRIVE_CLOUD_PROVIDER_ID)) {
            super.addItem(item)
        }
    }
}
