/*
 * Declares the storage operations that recording code uses: choosing the recording directory,
 * building and numbering file paths, making temp paths, and checking existence or secondary
 * storage.
 */
package recordpath

import android.content.Context
import java.io.File

interface PathProvider {

    suspend fun nextAvailableName(context : Context, fileExtension : String? = null) : String

    fun getTempFilePath(context : Context) : String

    fun getBaseDirPath(context : Context) : String

    fun buildFilePath(context : Context, filename : String, extension : String) : String

    fun getRecordingDir(context : Context) : File

    fun isOnSecondaryStorage(context : Context) : Boolean

    fun fileExists(context : Context, path: String) : Boolean

}
