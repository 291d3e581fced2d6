package app.cloud

import java.io.File

/**
 * Local file waiting for upload, with the session an earlier upload stopped in and the bytes it sent.
 */
class PendingFile(
    val file: File,
    val sessionId: String?,
    val writtenSize: Long
)
