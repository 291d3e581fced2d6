/*
 * A process-wide catalogue of recordings filled by load. Each Recording becomes metadata keyed by
 * its absolute path, a playable MediaItem and a QueueItem. All of these are appended in file
 * order, so the index stored in mediaIdIndex is also the item's position in both lists. Every
 * public method synchronizes on the object, and the list getters return copies, so callers never
 * see a load half done and are not affected by later loads.
 */
package app.playback

import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import app.recording3.Recording
import java.util.ArrayList
import java.util.LinkedHashMap

object MediaLibrary {

    private var loadStartTime: Long = 0
    private var loadStartStack: Array<StackTraceElement>? = null
    private var loadEndTime: Long = 0
    private var loadEndStack: Array<StackTraceElement>? = null

    private val metadataById = LinkedHashMap<String, MediaMetadataCompat>()
    private val mediaIdIndex = LinkedHashMap<String, Int>()
    private val mediaItems = ArrayList<MediaBrowserCompat.MediaItem>()
    private val queueItems = NonNullList<MediaSessionCompat.QueueItem>()

    /**
     * Clears all four collections, so each load replaces the previous catalogue instead of adding
     * to it.
     */
    private fun reset() {
        metadataById.clear()
        mediaIdIndex.clear()
        mediaItems.clear()
        queueItems.clear()
        loadStartTime = System.currentTimeMillis()
        loadStartStack = Thread.currentThread().stackTrace
    }

    /** Duration is stored in milliseconds. */
    private fun buildMetadata(mediaId: String, title: String, durationMillis: Long): MediaMetadataCompat {
        val metadata = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMillis)
            .build()
        return metadata
    }

    @Synchronized
    fun getMediaItems(): List<MediaBrowserCompat.MediaItem> {
        return ArrayList(mediaItems)
    }

    @Synchronized
    fun getMetadata(mediaId: String): MediaMetadataCompat? {
        return metadataById[mediaId]
    }

    @Synchronized
    fun getQueueItems(): List<MediaSessionCompat.QueueItem> {
        return ArrayList(queueItems)
    }

    @Synchronized
    fun indexOf(mediaId: String): Int {
        // Returns -1 for an id that the last load did not include.
        return mediaIdIndex[mediaId] ?: -1
    }

    @Synchronized
    fun load(files:Array<Recording>) {
        reset()
        for (file in files) {
            val itemMetadata = buildMetadata(file.absolutePath, file.nameWithoutExtension, file.durationMillis)
            metadataById[file.absolutePath] = itemMetadata
            // Reading the size before the add gives this file's position; for example, the third
            // file gets 2. If a path repeats, the map keeps the later position while both lists
            // hold both entries.
            mediaIdIndex[file.absolutePath] = queueItems.size
            mediaItems.add(MediaBrowserCompat.MediaItem(itemMetadata.description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE))
            // The queue id is derived from the description's hash code, widened to Long.
            queueItems.add(MediaSessionCompat.QueueItem(itemMetadata.description, itemMetadata.description.hashCode().toLong()))
        }

        loadEndTime = System.currentTimeMillis()
        loadEndStack = Thread.currentThread().stackTrace
    }
}
