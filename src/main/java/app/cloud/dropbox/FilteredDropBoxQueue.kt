/*
 * An upload queue that filters in addItem and passes only matching states on to the base
 * UploadQueue.
 */
package app.cloud.dropbox

import app.cloud.UploadQueue
import app.cloud.UploadState

class FilteredDropBoxQueue : UploadQueue() {
    override fun addItem(uploadState: UploadState) {
        // Only states for provider 0 are queued; all others are dropped without notice.
        if (matchesCloudId(uploadState, 0)) {
            super.addItem(uploadState)
        }
    }
}
