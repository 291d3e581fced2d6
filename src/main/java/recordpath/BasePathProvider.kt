/*
 * Chooses where recordings and temp files go, and finds a file path that no existing recording
 * uses. The recording directory comes from the stored dirs_key preference. Without it, the default
 * is a subdirectory of external storage when that is mounted, or of internal files storage
 * otherwise. getRecordingDir creates the directory when it is missing and puts a .nomedia file in
 * it. nextAvailableName builds a name with FileNaming, checks through ensureWritable that the
 * directory can be written, then asks fileExists about each candidate until one is free.
 * Subclasses change the root and subdirectory through getExternalRoot and getSubDirName.
 */
package recordpath

import android.content.Context
import android.os.Environment
import android.util.Log
import android.widget.Toast
import app.audio.Analytics
import app.audio.StorageUtils
import com.audioRec.R
import recording.AnalyticsEvent
import core.AppContext
import preferences.AppPreferences
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

open class BasePathProvider: PathProvider {

    /**
     * Returns the generated name as is if it is free. Otherwise it retries with numbers: dated
     * names get a counter in parentheses before the extension, and prefix names get a rising
     * number from getIndexedName.
     */
    override suspend fun nextAvailableName(context : Context, fileExtension : String?) : String {
        val fileName = FileNaming.generateFileName(context)
        // ensureWritable may switch to internal storage and store that choice under dirs_key, so
        // the later fileExists calls, which look in getRecordingDir, search the same directory.
        val recordingDir = ensureWritable(context, getRecordingDir(context) )
        var filePath = recordingDir.absolutePath + "/" + fileName
        filePath = FileNaming.withExtension(filePath, fileExtension)
        if (!fileExists(context, filePath)) {
            return filePath
        }
        var counter = 0
        // Read again here so the retry scheme matches the one generateFileName used for the first
        // name.
        val useDate = AppPreferences.getInstance().getBoolean(context.getString(R.string.use_date_as_name_key), false)
        var exists: Boolean = true
        while (exists) {
            if (useDate) {
                val dotPos = filePath.lastIndexOf('.')
                val ext = filePath.substring(dotPos)
                var baseEnd = filePath.indexOf(ext)
                // drop an earlier "(n)" counter before appending the next one
                if ((dotPos != -1) && (filePath[dotPos - 1] == ')')) {
                    // Points baseEnd at "(", so the old counter is dropped: "x(1).wav" becomes "x"
                    // + "(2).wav".
                    baseEnd = filePath.substring(0, dotPos - 1).lastIndexOf('(')
                }
                val baseName = filePath.substring(0, baseEnd)
                ++counter
                filePath = baseName + "(" + counter + ")" + ext
            } else {
                ++counter
                // Counter 1 gives the same number as the first name, since both add 1 to the
                // numbering offset, so that name is checked again. With offset 5 the tries run
                // Record6, Record6, Record7.
                val newFileName = FileNaming.getIndexedName(context, counter)
                filePath = FileNaming.withExtension(recordingDir.absolutePath + "/" + newFileName, fileExtension)

            }
            exists = fileExists(context, filePath)
        }
        return filePath
    }

    // Probes the directory with a temp file; falls back to internal storage when it is not writable
    private fun ensureWritable(context: Context, recordingDir: File) : File {
        var success = false
        val fileList = recordingDir.listFiles()
        // A directory that already lists files is taken as usable and returned without a probe.
        // Only a missing, unlistable or empty one is tested.
        if (!recordingDir.exists() || fileList==null || fileList.isEmpty()) {
            var outStream: FileOutputStream? = null
            // A missing directory skips its own probe and goes straight to the internal storage
            // test.
            if (recordingDir.exists()) {
                val tempFile = File(recordingDir.absolutePath, "test.tmp")
                try {
                    outStream = FileOutputStream(tempFile)
                    outStream.write(23)
                    success = true
                    outStream.close()
                    tempFile.delete()
                    // Writing one byte worked, so the original directory is kept.
                    return recordingDir
                } catch (e : FileNotFoundException) {
                    e.printStackTrace()
                } catch (e : IOException) {
                    e.printStackTrace()
                    try {
                        outStream!!.close()
                    } catch (er : IOException) {
                        er.printStackTrace()
                    }
                }
            }
            // The app's internal files directory gets the same one-byte test.
            val internalDir = context.filesDir
            val tempFile = File(internalDir, "test.tmp")
            try {
                outStream = FileOutputStream(tempFile)
                outStream.write(22)
                success = true
                outStream.close()
                tempFile.delete()
            } catch (e : FileNotFoundException) {
                e.printStackTrace()
            } catch (e : IOException) {
                e.printStackTrace()
                try {
                    outStream!!.close()
                } catch (er : IOException) {
                    er.printStackTrace()
                }
            }
            if(success) {
                // Storing this path under dirs_key makes each later getRecordingDir call return
                // internal storage instead of the default.
                AppPreferences.getInstance().putString(
                    AppContext.context.getString(R.string.dirs_key), context.filesDir.absolutePath)
                Analytics.logEvent(AnalyticsEvent("success", "rec_dir_fix"))

                return internalDir
            } else {
                // Both probes failed, and the original directory is still returned.
                Analytics.logEvent(AnalyticsEvent("error", "rec_dir_issue", "could not make any dir to work. no more space left?"))
            }
        }
        return recordingDir
    }

    /**
     * Matches the full path, ignoring case, against the entries of the current recording
     * directory. Returns false when that directory is missing, is not a directory or cannot be
     * listed.
     */
    override fun fileExists(context : Context, path: String) : Boolean {
        val dir = getRecordingDir(context)
        var exists = false
        if(dir.exists() && dir.isDirectory) {
            val list = dir.listFiles()
            if(list==null) return false
            for (f in list) {
                exists = path.equals(f.absoluteFile.absolutePath, true)
                if (exists) break
            }
        }
        return exists
    }

    /**
     * PCM, in any case, chooses .wav, and every other stored encoding chooses .amr. withExtension
     * then adds the current codec's default extension unless the path already ends with it. When
     * temp.wav is taken, the first retry is temp(1).wav.
     */
    override fun getTempFilePath(context : Context) : String {
        val codec = AppPreferences.getInstance().getString(context.getString(R.string.encoding_key), "PCM")
        val ext = if (codec.equals("PCM", true)) ".wav" else ".amr"
        var filePath = FileNaming.withExtension(getRecordingDir(context).absolutePath + "/" + "temp" + ext)
        if(!fileExists(context, filePath)) return filePath
        var counter = 0
        var exists = true
        while (exists) {
            val fileExt = filePath.substring(filePath.lastIndexOf('.'))
            val baseName = filePath.substring(0, filePath.indexOf(ext))
            ++counter
            filePath = baseName + "(" + counter + ")" + fileExt
            exists = fileExists(context, filePath)
        }
        return filePath
    }

    /**
     * A root of /sdcard, for example, gives /sdcard/audioRec.
     */
    override fun getBaseDirPath(context : Context) : String {
        return getRootPath(context) + File.separator + getSubDirName()
    }

    protected open fun getSubDirName() = "audioRec"

    override fun buildFilePath(context: Context, filename : String, extension : String) : String {
        return FileNaming.withExtension(getRecordingDir(context).absolutePath + "/" + filename, extension)
    }

    /**
     * Uses the stored path if there is one, else the default base path. If the path is not already
     * a directory and mkdir fails, whatever is there is deleted and mkdirs also makes missing
     * parents. The File is returned even when creation failed, with only a warning logged.
     */
    private fun createRecordingDir(context: Context) : File {
        val file = File(AppPreferences.getInstance().getString(
            context.getString(R.string.dirs_key), getBaseDirPath(context)))
        if (file.isDirectory || file.mkdir()) {
            Log.d(javaClass.name, "Creates recording directory: " + file.absolutePath)
        } else {
            file.delete()
            if (file.mkdirs()) {
                Log.d(javaClass.name, "Creates recording directory: " + file.absolutePath)
            } else {
                Log.w(javaClass.name, "Could not create recordings directory!")
            }
        }
        return file
    }

    private fun getRootPath(context: Context) : String {
        return when {
            StorageUtils.isExternalStorageMounted() -> getExternalRoot(context)
            else -> context.filesDir.absolutePath
        }
    }

    protected open fun getExternalRoot(context : Context) : String {
        return Environment.getExternalStorageDirectory().absolutePath
    }

    override fun getRecordingDir(context : Context) : File {
        var dir = File(
            AppPreferences.getInstance().getString(context.getString(R.string.dirs_key), getBaseDirPath(context)))
        // Only a missing path, or one that is not a directory, triggers creation.
        if (!dir.exists() || !dir.isDirectory) {
            try {
                dir = createRecordingDir(context)
            } catch(error : IOException) {
                Log.e(javaClass.name, error.message, error)
                Toast.makeText(context, error.message, Toast.LENGTH_LONG).show()
            }
        }
        // Runs on each call, so a deleted .nomedia file is put back.
        hideFromMedia(dir)
        return dir
    }

    override fun isOnSecondaryStorage(context : Context) : Boolean {
        val recordingDir = getRecordingDir(context)
        // Entry 1, when present, is the app's directory on secondary storage. It may be null if
        // that volume is unavailable, and then the comparison is false.
        val externalDirs = context.getExternalFilesDirs(null)
        if (externalDirs.size>1) {
            val externalPath = externalDirs[1]?.absolutePath
            return externalPath == recordingDir.absolutePath
        }
        return false
    }

    protected fun hideFromMedia(dir: File) {
        // A .nomedia file tells the Android media scanner to skip this directory, which keeps
        // recordings out of media apps.
        val noMedia = File(dir.absolutePath + "/.nomedia")
        if (!noMedia.exists()) {
            try {
                File(noMedia.absolutePath).createNewFile()
            } catch (error: IOException) {
                Log.e("PathsHandler", error.message, error)
            }
        }
    }
}
