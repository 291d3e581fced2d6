/*
 * Turns broadcast intents about files into calls on a FileEventListener. onReceive matches the
 * intent action against six private action strings, reads the extras under the private key
 * constants, and forwards them to the listener held by BaseReceiver. Nothing is dispatched when
 * the action is null, no listener is set, or the listener is not a FileEventListener.
 */
package app.melvarex

import android.content.Context
import android.content.Intent
import app.receivers.BaseReceiver

class FileEventReceiver : BaseReceiver() {
    public override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        val extras = intent.extras
        // as? yields null for a listener of any other type, so such an intent is dropped instead
        // of throwing.
        val listener = getListener() as? FileEventListener
                if (listener != null && action != null) {
                    if (Companion.ACTION_FILES_LOADED == action) {
                        listener.onFilesLoaded()
                    } else if (Companion.ACTION_FILES_FOLDER_CHANGED == action) {
                        // Either folder path may be null when the extra is absent; both are passed
                        // on unchecked.
                        val path = extras?.getString(Companion.NEW_FILES_FOLDER_PATH)
                        val oldPath = extras?.getString(Companion.OLD_FILES_FOLDER_PATH)
                        listener.onFilesFolderChanged(path, oldPath)
                    } else if (Companion.ACTION_FILE_ADDED == action) {
                        // Added and modified events are forwarded only when a file id is present;
                        // an intent without one is dropped.
                        val fileId = extras?.getString(Companion.FILE_ID, null)

                        if (fileId != null) {
                            listener.onFileAdded(fileId)
                        }
                    } else if (Companion.ACTION_FILES_REMOVED == action) {
                        // A missing list drops the event, but an empty list is still forwarded.
                        val filesPaths = extras?.getStringArrayList(Companion.FILES_PATHS)

                        if (filesPaths != null) {
                            listener.onFilesRemoved(filesPaths)
                        }
                    } else if (Companion.ACTION_FILE_MODIFIED == action) {
                        val fileId = extras?.getString(Companion.FILE_ID, null)

                        if (fileId != null) {
                            listener.onFileModified(fileId)
                        }
                    } else if (Companion.ACTION_FILE_RENAMED == action) {
                        val fileId = extras?.getString(Companion.FILE_ID, null)
                        val oldFileId = extras?.getString(Companion.OLD_FILE_ID, null)
                        // A rename is forwarded even when either id is missing, so the listener
                        // can get nulls; the old id is the first argument.
                        listener.onFileRenamed(oldFileId, fileId)
                    }
                }
    }

    companion object {
        private val ACTION_FILES_LOADED = "ACTION_FILES_LOADED"
        private val ACTION_FILES_FOLDER_CHANGED = "ACTION_FILES_FOLDER_CHANGED"
        private val ACTION_FILES_REMOVED = "ACTION_FILES_REMOVED"
        private val ACTION_FILE_ADDED = "ACTION_FILE_ADDED"
        private val ACTION_FILE_MODIFIED = "ACTION_FILE_MODIFIED"
        private val ACTION_FILE_RENAMED = "ACTION_FILE_RENAMED"

        private val NEW_FILES_FOLDER_PATH = "new_files_folder_path"
        private val OLD_FILES_FOLDER_PATH = "old_files_folder_path"
        private val FILES_PATHS = "files_pats"
        private val FILE_ID = "file_id"

        /**
         * These rename keys match the extras RecordingRenamer puts on its ACTION_FILE_RENAMED
         * intent.
         */
        private val OLD_FILE_ID = "old_file_id"
    }
}
