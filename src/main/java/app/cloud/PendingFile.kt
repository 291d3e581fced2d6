package app.cloud

import java.io.File

/**
 * Local file paired with an optional remote id and a timestamp.
 */
class PendingFile(
    val file: File,
    val remoteId: String?,
    val timestamp: Long
)
