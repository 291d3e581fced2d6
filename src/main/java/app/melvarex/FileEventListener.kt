/*
 * Callbacks FileEventReceiver invokes for file events: folder change, file added, modified or
 * renamed, bulk removal, and load completion.
 */
package app.melvarex

interface FileEventListener {
    fun onFilesFolderChanged(newPath: String?, oldPath: String?)
    fun onFileAdded(fileId: String)
    fun onFileModified(fileId: String)
    fun onFilesRemoved(files: MutableList<String>)
    fun onFilesLoaded()
    fun onFileRenamed(oldId: String?, newId: String?)
}
