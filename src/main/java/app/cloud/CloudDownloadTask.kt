/*
 * Prepares a local target for a cloud download: download picks a unique name for cloudFile in the
 * recording directory, creates the file there and opens outputStream on it for an overriding
 * subclass to write into. If the stream cannot be opened, the error is logged and the new file is
 * deleted.
 */
package app.cloud

import android.content.Context
import android.util.Log
import app.audio.FileUtils
import recordpath.PathProviderHolder
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

open class CloudDownloadTask {

    protected lateinit var outputStream: OutputStream
    protected lateinit var file: File

    open suspend fun download(
        context: Context,
        cloudFile: CloudFile
    ) {
        val parentPath = PathProviderHolder.getInstance()
            .getRecordingDir(context)
        val fileName = FileUtils.uniqueFileName(
            parentPath,
            cloudFile.name
        )

        file = File(parentPath.toString() + File.separator + fileName)

        if (!file.exists()) {
            file.createNewFile()
        }
        try {
            outputStream = FileOutputStream(file)
        } catch (e: Exception) {
            Log.e("CloudDownloadTask", e.message, e)
            file.delete()
        }
    }
}
