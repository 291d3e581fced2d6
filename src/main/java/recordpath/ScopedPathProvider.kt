/*
 * Keeps recordings in a "recordings" folder under the first app-specific external directory, or
 * under internal storage, and ignores any stored directory choice.
 */
package recordpath

import android.content.Context
import java.io.File

class ScopedPathProvider: BasePathProvider() {

    override fun getRecordingDir(context : Context) : File {
        var dir = File(getBaseDirPath(context))
        // If the folder is missing and cannot be made, internal files storage is used instead.
        if (!dir.exists() && !dir.mkdirs()) {
            dir = context.filesDir
        }
        hideFromMedia(dir)
        return dir
    }

    override fun isOnSecondaryStorage(context : Context) = true

    override fun getExternalRoot(context : Context) = context.getExternalFilesDirs(null)[0].absolutePath

    override fun getSubDirName() = "recordings"

}
