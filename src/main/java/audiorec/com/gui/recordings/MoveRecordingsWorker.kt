/*
 * Copies audio recordings into a target folder as a WorkManager coroutine job, optionally deleting
 * the originals. doWork builds the list of source URIs, either from the audio files of a source
 * folder or from a list of URI strings, and hands it to copyFiles. copyFiles streams each file to
 * the target, publishes whole-percent progress and registers each copied file with the recordings
 * store. The job succeeds only when the running byte count drops to exactly zero.
 */
package audiorec.com.gui.recordings

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.audio.FileUtils
import app.audio.ProgressCallback
import app.audio.StorageUtils
import app.audio.files.RecordingsStore
import media.RecordingFileInfo
import recordpath.PathProviderHolder
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class MoveRecordingsWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
	override suspend fun doWork(): Result {
		val fromFolderPath = inputData.getString(FROM_FOLDER)
		// Without a target folder the job fails at once, before any source is read.
		val toFolderPath = inputData.getString("ToFolder") ?: return Result.failure(workDataOf("FailureReason" to "InvalidOutputFolder"))
		val deleteOriginal = inputData.getBoolean(DELETE_ORIGINAL_FILE, false)
		// A source folder takes precedence over the URI list; an unreadable folder gives an empty
		// array and so an EmptyFolder failure.
		val fileUris = if (fromFolderPath != null) {
			File(fromFolderPath).listFiles(StorageUtils.audioFileFilter)?.map { Uri.fromFile(it) }?.toTypedArray() ?: emptyArray()
		} else {
			inputData.getStringArray(URI_LIST)?.map { Uri.parse(it) }?.toTypedArray() ?: emptyArray()
		}
		if (fileUris.isEmpty()) return Result.failure(workDataOf("FailureReason" to "EmptyFolder"))

		val success = copyFiles(fileUris, toFolderPath, deleteOriginal)
		// Moved files are gone from where they were: the recordings folder is read again, so the
		// list holds what is on disk there.
		if (deleteOriginal) RecordingsStore.getInstance().load(applicationContext)

		return if (success) Result.success() else Result.failure(workDataOf("FailureReason" to "FailedToMoveFiles"))
	}

	private suspend fun copyFiles(uris: Array<Uri>, outputFolderPath: String, deleteOriginal: Boolean): Boolean {
		// Sizes are summed before copying so progress is a percent of all files together; a size
		// that cannot be read counts as 0.
		val totalBytes: Long = uris.fold(0L) { sum, uri -> sum + (RecordingFileInfo.fileSize(applicationContext, uri) ?: 0L) }
		var remainingBytes = totalBytes
		var lastProgressNotification = 0.0
		uris.forEach { uri ->
			val displayName = RecordingFileInfo.displayName(applicationContext, uri) ?: return@forEach
			val outputFile = File("$outputFolderPath${File.separator}$displayName")
			val input: InputStream
			val output: FileOutputStream
			try {
				input = applicationContext.contentResolver.openInputStream(uri) ?: throw IOException("Could not open input stream for $displayName");
				output = FileOutputStream(outputFile)
			} catch (e: Exception) {
				Log.e("MoveRecsWorker", e.message, e)
				// Removes any output file already created, so a failed open leaves no empty file
				// behind.
				outputFile.delete()
				return@forEach
			}
			var success = true
			try {
				FileUtils.copy(input, output, object : ProgressCallback {
					override suspend fun onProgress(progress: Long): Unit {
						remainingBytes -= progress
						// No progress can be told when no file size was known.
						val currentProgress = if (totalBytes > 0) (((totalBytes - remainingBytes) * 100) / totalBytes).toDouble() else 0.0
						// Only the integer parts are compared, so progress is sent once per whole
						// percent: 3.4 after 2.9 is sent, 3.8 after 3.4 is not.
						if (currentProgress.toInt() > lastProgressNotification.toInt()) {
							lastProgressNotification = currentProgress
							val progressData = workDataOf("Progress" to currentProgress.toInt(), "MovingFile" to displayName)
							setProgressAsync(progressData)
						}
					}
				})
			} catch (e: IOException) {
				success = false
				Log.e("MoveRecsWorker", e.message, e)
				outputFile.delete()
			}
			if (success) {
				RecordingsStore.getInstance().enqueue(PathProviderHolder.getInstance().buildFilePath(applicationContext, displayName, ""), upload = false, delete = true)
				if (deleteOriginal) {
					// File-scheme URIs are deleted through their path, other URIs through the
					// content resolver.
					if (uri.scheme?.startsWith(ContentResolver.SCHEME_FILE) == true) {
						File(uri.path).delete()
					} else {
						applicationContext.contentResolver.delete(uri, null, null)
					}
				}
			}
			input.close()
			output.close();
		}
		// With files of 100 and 50 bytes the count starts at 150 and must be reported down to
		// exactly 0 to succeed.
		return (remainingBytes == 0L)
	}

	companion object {
		// Names of the input parameters
		const val FROM_FOLDER = "FromFolder"
		const val DELETE_ORIGINAL_FILE = "DeleteOriginalFile"
		const val URI_LIST = "Uris"
	}
}
