package app.cloud

/**
 * Mutable per-upload status; cloudId and writtenSize both start at zero.
 */
class UploadState {
    var path: String? = null
    var uploadedDate: String? = null
    var isUploaded = false
    var isFinished = false
    var cloudId = 0
    var sessionId: String? = null
    var writtenSize: Long = 0
}

/** The name the history list reads these results under. */
typealias CloudUploadResult = UploadState
