/*
 * Asks the media scanner to index one file: connect() opens the connection,
 * onMediaScannerConnected scans the file with the given MIME type, and onScanCompleted closes the
 * connection.
 */
package app.recording.ui

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.util.Log

class MediaScanner(ctx: Context, private val filePath: String, private val mimeType: String) : MediaScannerConnection.MediaScannerConnectionClient {
    private val connection = MediaScannerConnection(ctx, this)

    fun connect() {
        connection.connect()
    }

    override fun onMediaScannerConnected() {
        try {
            // A failure here is only logged; the caller is not told.
            connection.scanFile(filePath, mimeType)
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }
    }

    /**
     * The reported path and URI are ignored; only the stored filePath is logged.
     */
    override fun onScanCompleted(path: String?, uri: Uri?) {
        Log.d(TAG, "Media file scanned test: $filePath")
        connection.disconnect()
    }

    companion object {
        private val TAG = "MediaScannerWrapper"
    }
}
