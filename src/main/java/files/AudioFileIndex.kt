/*
 * refresh reads the store's recordings, sorts them in their natural order and passes the sorted
 * array to MediaLibrary.load.
 */
package files

import app.audio.files.RecordingsStore
import app.playback.MediaLibrary

/** The player's catalogue (MediaLibrary) of the stored recordings, in the user's sort order. */
object AudioFileIndex {
    @JvmStatic
    fun refresh() {
        MediaLibrary.load(RecordingsStore.getInstance().getRecordings().sorted().toTypedArray())
    }
}
