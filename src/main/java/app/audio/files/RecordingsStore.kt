/*
 * Keeps an in-memory list of the recordings folder. load replaces it wholesale from a directory
 * listing, while storeFile, enqueue, updateFile and onFileRenamed merge single files through add,
 * which matches entries by absolute path. Each announced change goes out as a local broadcast
 * carrying the affected path or paths. Deletion drops an entry only once its file is actually
 * gone, and uploads go through CloudProvidersApi only while a provider is active. All callers
 * share the one instance from getInstance.
 */
package app.audio.files

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.audio.StorageUtils
import app.cloud.CloudProvidersApi
import app.recording3.Recording
import com.audioRec.R
import core.AppContext
import preferences.AppPreferences
import recordpath.PathProviderHolder
import java.io.File
import java.util.Vector

/**
 * The recordings in the recordings folder, kept in memory. Changes are announced by local
 * broadcasts that FileEventReceiver turns into listener calls.
 */
class RecordingsStore private constructor() {
    /**
     * Vector's own methods lock the vector itself, and the compound steps here synchronize on the
     * same object, so both kinds of access exclude each other.
     */
    private val recordings = Vector<Recording>()

    /** Reads the recordings folder again and announces ACTION_FILES_LOADED. */
    fun load(context: Context) {
        val dir = PathProviderHolder.getInstance().getRecordingDir(context)
        // A missing or unlistable folder (listFiles gives null) yields an empty list, and files
        // AudioFileFactory cannot open are skipped.
        val found = dir.listFiles(StorageUtils.audioFileFilter)?.mapNotNull { AudioFileFactory.open(it) } ?: emptyList()
        // The list is built outside the lock and swapped in one locked step, so readers never see
        // it half loaded.
        synchronized(recordings) {
            recordings.clear()
            recordings.addAll(found)
        }
        broadcast(Intent(ACTION_FILES_LOADED))
    }

    fun reloadRecordings(activity: Activity?) = load(activity ?: AppContext.context)

    /**
     * Returns a copy, so callers may iterate or change it without holding the lock.
     */
    fun getRecordings(): Vector<Recording> = synchronized(recordings) { Vector(recordings) }

    fun getRecording(path: String?): Recording? = synchronized(recordings) { recordings.firstOrNull { it.absolutePath == path } }

    /** The newest recording, or null when there is none. */
    fun getLastRecording(): Recording? = synchronized(recordings) { recordings.maxByOrNull { it.creationDate } }

    /** Numbered names continue after the recordings already in the folder. */
    fun getNumberingOffset(): Int = recordings.size

    /**
     * Adds a new recording and announces it. It is queued for upload when upload is set, or when
     * a cloud provider is connected and the user is not asked for a name first (the rename dialog
     * queues it then). An entry already stored for the same file (a continued recording) is
     * replaced by the new reading.
     */
    fun storeFile(recording: Recording, upload: Boolean, delete: Boolean) {
        add(recording, true)
        broadcast(Intent(ACTION_FILE_ADDED).putExtra(FILE_ID, recording.absolutePath))
        val context = AppContext.context
        val askForName = AppPreferences.getInstance().getBoolean(context.getString(R.string.ask_for_filename_key), false)
        // queueUpload still does nothing when no provider is active.
        if (upload || !askForName) queueUpload(context, recording.file)
    }

    /** Opens the file at path as a recording and stores it (see storeFile, without the automatic upload). */
    fun enqueue(path: String, upload: Boolean, delete: Boolean) {
        val recording = AudioFileFactory.open(File(path)) ?: return
        // Here delete decides whether an entry already stored for the path is replaced; without it
        // the old entry stays, yet ACTION_FILE_ADDED is still sent.
        add(recording, delete)
        broadcast(Intent(ACTION_FILE_ADDED).putExtra(FILE_ID, path))
        if (upload) queueUpload(AppContext.context, recording.file)
    }

    /**
     * Reads a changed (or newly written) file again and announces ACTION_FILE_MODIFIED. delete
     * replaces the stored entry; a new file is stored either way.
     */
    fun updateFile(path: String, upload: Boolean, delete: Boolean) {
        val recording = AudioFileFactory.open(File(path)) ?: return
        add(recording, delete || getRecording(path) == null)
        broadcast(Intent(ACTION_FILE_MODIFIED).putExtra(FILE_ID, path))
        if (upload) queueUpload(AppContext.context, recording.file)
    }

    /** After a rename: drops entries whose file is gone and stores the renamed file. */
    fun onFileRenamed(newPath: String) {
        // The sweep drops the entry under the old path, whose file is gone, and sends no removal
        // broadcast for it.
        synchronized(recordings) { recordings.removeAll { !it.file.exists() } }
        if (getRecording(newPath) == null) AudioFileFactory.open(File(newPath))?.let { add(it, true) }
    }

    fun deleteRecordings(activity: Activity?, toDelete: Array<Recording>) {
        val paths = ArrayList<String>()
        val context = activity ?: AppContext.context
        // With "delete on cloud too" set for the connected provider, its copy is deleted as well.
        val onCloudToo = CloudProvidersApi.getActiveProvider(context)?.isDeleteOnCloudToo() == true
        for (recording in toDelete) {
            // A path counts as removed when delete succeeds or the file was already gone; an
            // existing file that failed to delete keeps its entry.
            if (recording.delete() || !recording.file.exists()) paths.add(recording.absolutePath)
            // The cloud copy is deleted only once the local file is confirmed gone.
            if (onCloudToo && !recording.file.exists()) CloudProvidersApi.deleteFile(context, recording.file)
        }
        removeAll(paths)
    }

    /** Deletes the file of a recording; notify announces the removal. */
    fun deleteFile(context: Context, recording: Recording?, notify: Boolean) {
        // Nothing changes when the file still exists after the delete attempt.
        if (recording == null || !(recording.delete() || !recording.file.exists())) return
        // Without notify the entry is removed silently, matched by Recording equality instead of
        // by path.
        if (notify) removeAll(arrayListOf(recording.absolutePath))
        else synchronized(recordings) { recordings.remove(recording) }
    }

    private fun removeAll(paths: ArrayList<String>) {
        // An empty list sends no broadcast.
        if (paths.isEmpty()) return
        synchronized(recordings) { recordings.removeAll { it.absolutePath in paths } }
        broadcast(Intent(ACTION_FILES_REMOVED).putStringArrayListExtra(FILES_PATHS, paths))
    }

    /**
     * With replace false an existing entry is kept; a path not yet stored is always appended.
     */
    private fun add(recording: Recording, replace: Boolean) = synchronized(recordings) {
        val existing = recordings.indexOfFirst { it.absolutePath == recording.absolutePath }
        when {
            existing < 0 -> recordings.add(recording)
            replace -> recordings[existing] = recording
        }
    }

    private fun queueUpload(context: Context, file: File) {
        if (CloudProvidersApi.hasActiveProvider(context)) CloudProvidersApi.enqueueFile(context, file)
    }

    private fun broadcast(intent: Intent) {
        LocalBroadcastManager.getInstance(AppContext.context).sendBroadcast(intent)
    }

    companion object {
        private const val ACTION_FILES_LOADED = "ACTION_FILES_LOADED"
        private const val ACTION_FILE_ADDED = "ACTION_FILE_ADDED"
        private const val ACTION_FILE_MODIFIED = "ACTION_FILE_MODIFIED"
        private const val ACTION_FILES_REMOVED = "ACTION_FILES_REMOVED"
        private const val FILE_ID = "file_id"
        private const val FILES_PATHS = "files_pats"

        private val instance = RecordingsStore()

        @JvmStatic
        fun getInstance() = instance
    }
}
