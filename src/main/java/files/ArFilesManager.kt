/*
 * setup calls getRecordingDir only for its effect on the folder; the returned directory is
 * discarded.
 */
package files

import android.content.Context
import recordpath.PathProviderHolder

/** Prepares the recordings folder at app start (created, with its .nomedia marker). */
object ArFilesManager {
    @JvmStatic
    fun setup(context: Context) {
        PathProviderHolder.getInstance().getRecordingDir(context)
    }
}
