package app.cloud.drive

import app.cloud.UploadQueue
import app.cloud.UploadState

class FilteredDriveQueue : UploadQueue() {

    override fun addItem(item: UploadState) {
        // Items for which matchesAttempts(item, 1) is false are dropped without being queued.
        if (matchesAttempts(item, 1)) {
            super.addItem(item)
        }
    }
}
