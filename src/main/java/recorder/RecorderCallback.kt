/*
 * Single-method callback; every recorder event arrives as one RecorderCallbackData object.
 */
package recorder

import callbacks.RecorderCallbackData

/** Receives the recorder's events (see [RecorderCallbackData.type]). */
interface RecorderCallback {
    fun onCallback(data: RecorderCallbackData)
}
