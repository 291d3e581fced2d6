/*
 * Receives byte-count deltas from FileUtils.copy inside its IO coroutine.
 */
package app.audio

interface ProgressCallback {
    suspend fun onProgress(bytes: Long)
}
