/*
 * Two independent paths share the listeners list. File broadcasts arrive through a
 * FileEventReceiver that register and unregister attach to LocalBroadcastManager. Permission
 * answers arrive through handlePermissionResult once the host forwards its
 * onRequestPermissionsResult. Both paths walk a copy of the list, and getRecordings reads the
 * store only while hasStoragePermission holds.
 */
package recordinglist

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.audio.files.RecordingsStore
import app.melvarex.FileEventListener
import app.melvarex.FileEventReceiver
import app.recording3.Recording
import core.AppContext

/**
 * Source of a recordings list: hands out the stored recordings while the storage permission is
 * held, asks for that permission (request code [requestCode]) and tells its listeners of file
 * changes announced by local broadcast and of the permission's outcome.
 */
class PermissionManager(private val requestCode: Int) {

    interface Listener {
        /** The permission was granted: reload the list. */
        fun onRefresh()
        /** The permission was refused, and asking again may still be explained to the user. */
        fun onPermissionRefused()
        /** The permission was refused for good: only the app settings can grant it. */
        fun onPermissionRefusedForGood()
        fun onFileCreated(fileFullPath: String)
        fun onFileDeleted(fileFullPath: String)
        fun onFilesDeleted(filesFullPaths: List<String>)
        fun onFileRenamed(oldPath: String?, newPath: String?)
        /** The recordings folder changed. */
        fun onFileMoved(oldPath: String?, newPath: String?)
    }

    /**
     * Callers add and remove listeners directly on this public list.
     */
    val listeners: MutableList<Listener> = ArrayList()

    /** The file broadcasts, as FileEventReceiver hands them on, passed to every listener. */
    private val receiver = FileEventReceiver().apply {
        setListener(object : FileEventListener {
            // The receiver reports newPath first; the arguments are swapped here so onFileMoved
            // gets the old path first.
            override fun onFilesFolderChanged(newPath: String?, oldPath: String?) = each { it.onFileMoved(oldPath, newPath) }
            override fun onFileAdded(fileId: String) = each { it.onFileCreated(fileId) }
            // A modified file is reported as created, so listeners handle both alike.
            override fun onFileModified(fileId: String) = each { it.onFileCreated(fileId) }
            // Exactly one path goes to onFileDeleted; any other count, an empty list included,
            // goes to onFilesDeleted.
            override fun onFilesRemoved(files: MutableList<String>) =
                each { if (files.size == 1) it.onFileDeleted(files[0]) else it.onFilesDeleted(files) }
            override fun onFilesLoaded() = each { it.onRefresh() }
            override fun onFileRenamed(oldId: String?, newId: String?) = each { it.onFileRenamed(oldId, newId) }
        })
    }

    /**
     * Iterates over a copy, so a listener that adds or removes listeners during its call does not
     * disturb the loop.
     */
    private fun each(call: (Listener) -> Unit) = listeners.toList().forEach(call)

    fun register(context: Context) {
        val filter = IntentFilter()
        listOf("ACTION_FILE_ADDED", "ACTION_FILE_MODIFIED", "ACTION_FILES_REMOVED", "ACTION_FILE_RENAMED",
            "ACTION_FILES_FOLDER_CHANGED", "ACTION_FILES_LOADED").forEach { filter.addAction(it) }
        // Listens for the same six actions as LibraryScanner; unregister with the same receiver
        // ends delivery.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter)
    }

    fun unregister(context: Context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    }

    /** Below API 23 the permission comes with the install; from API 29 the recordings are app-specific. */
    fun hasStoragePermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                ContextCompat.checkSelfPermission(AppContext.context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED

    /**
     * Example: on API 26 without the grant the array is empty, while on API 22 or API 30 the store
     * is read with no runtime check.
     */
    fun getRecordings(): Array<Recording> =
        if (hasStoragePermission()) RecordingsStore.getInstance().getRecordings().toTypedArray() else emptyArray()

    /** The answer goes to the fragment's onRequestPermissionsResult. */
    fun requestPermission(fragment: Fragment) {
        fragment.requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), requestCode)
    }

    /** The answer goes to the activity's onRequestPermissionsResult. */
    fun requestPermission(activity: Activity) {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), requestCode)
    }

    fun handlePermissionResult(requestCode: Int, grantResults: IntArray, activity: Activity) {
        // Answers for other request codes are ignored, so several managers with distinct codes can
        // share one host.
        if (requestCode != this.requestCode) return
        // An empty result array, as with a cancelled request, counts as refused.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        for (listener in listeners.toList()) {
            when {
                granted -> listener.onRefresh()
                // After a refusal the rationale check is true while the system still lets the app
                // ask again. It is false once further requests are blocked, which selects
                // onPermissionRefusedForGood.
                ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE) ->
                    listener.onPermissionRefused()
                else -> listener.onPermissionRefusedForGood()
            }
        }
    }
}
