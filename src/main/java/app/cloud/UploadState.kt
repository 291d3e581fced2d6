package app.cloud

/**
 * Mutable per-upload status; attempts and size both start at zero.
 */
class UploadState {
    var path: String? = null
    var title: String? = null
    var uploading = false
    var finished = false
    var attempts = 0
    var error: String? = null
    var size: Long = 0
}
