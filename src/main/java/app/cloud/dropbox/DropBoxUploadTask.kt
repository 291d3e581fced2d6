/*
 * Uploads a local recording to the Dropbox account root under the file's own name and reports the
 * outcome as an UploadState. uploadFile picks one path: resume a stored session, a single upload
 * for files up to 149 whole MB, or a chunked session for larger ones. copyChunks streams each
 * chunk from a FileChannel in 10 KB reads and checks coroutine cancellation between reads.
 * Failures abort the current Dropbox uploader and surface as UploadCancelledException carrying the
 * file path, plus the session id and offset once a session exists.
 */
package app.cloud.dropbox

import android.util.Log
import app.audio.Analytics
import app.cloud.PendingFile
import app.cloud.UploadState
import audiorec.com.gui.cloud.tasks.CloudUploadTask
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.Date
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.min
import com.dropbox.core.v2.DbxClientV2
import com.dropbox.core.v2.files.CommitInfo
import com.dropbox.core.v2.files.UploadSessionCursor
import com.dropbox.core.v2.files.WriteMode
import kotlinx.coroutines.isActive

class DropBoxUploadTask(private val client: DbxClientV2?) : CloudUploadTask() {

    override suspend fun uploadFile(pendingFile: PendingFile): UploadState {
        // Without a client the state has no finished flag, and its cloud id is Dropbox's, 0.
        if (client == null) {
            Log.e("DropBoxUploadTask","[DropBox Upload] - client is null. Aborting file upload ...")
            return UploadState().apply {
                cloudId = 0
                path = pendingFile.file.absolutePath
            }
        }

        Log.i("DropBoxUploadTask","[DropBox upload] - start uploading file: ${pendingFile.file.absolutePath}")
        val fileLength = pendingFile.file.length()
        // Integer division rounds down, so 156,000,000 bytes gives 148 and takes the single-upload
        // path, while 157,286,400 bytes gives 150 and takes the session path.
        val fileLengthMb = fileLength / 1024 / 1024

        val start = System.currentTimeMillis()

        // A stored session id with a positive written size resumes that session, continuing
        // from the bytes it already has.
        if (pendingFile.sessionId != null && pendingFile.writtenSize > 0) {
            val fis = openFileStream(pendingFile.file)
            // chunks of 149 MB
            continueUploading(pendingFile.file, fis, pendingFile.sessionId, pendingFile.writtenSize, 156237824)
        } else {
            if (fileLengthMb > 149) {
                writeLargeFile(pendingFile.file)
            } else {
                // An empty file is reported as finished without contacting Dropbox, and it gets no
                // path or upload date.
                if (pendingFile.file.length() <= 0){
                    return UploadState().apply {
                        cloudId = 0
                        isFinished = true
                    }
                }
                writeSmallFile(pendingFile.file)
            }
        }

        val duration = (System.currentTimeMillis() - start) / 1000
        Log.i("DropBoxUploadTask","[DropBox upload] - upload duration: $duration sec [${pendingFile.file.absolutePath}]")

        // Reached only when no step threw, so isUploaded is set only after the final chunk or
        // single upload has finished.
        return UploadState().apply {
            cloudId = 0
            path = pendingFile.file.absolutePath
            uploadedDate = Analytics.formatDate(Date(),"MMM dd, kk:mm")
            isUploaded = true
        }
    }

    /**
     * Sends the first 149 MB chunk through a session-start uploader, then hands the session id and
     * the byte count to continueUploading. If that chunk fails, the exception carries only the
     * path, because no session id is known yet.
     */
    private suspend fun writeLargeFile(file: File) {
        val uploader = client!!.files().uploadSessionStart()
        val fis = openFileStream(file)
        val sessionId: String?
        val offset: Long
        try {
            // The number 156237824 is 149 × 1,048,576, the same chunk size that uploadFile passes
            // when resuming.
            offset = copyChunks(fis.channel, uploader.outputStream,0, 156237824).toLong()
            val uploadResult = uploader.finish()
            sessionId = uploadResult.sessionId
        } catch (e: Exception) {
            uploader.abort()
            closeQuietly(fis)
            val cancelledException = UploadCancelledException()
            cancelledException.path = file.absolutePath
            throw cancelledException
        } finally {
            uploader.close()
        }

        if (sessionId != null) {
            continueUploading(file, fis, sessionId, offset, 156237824)
        }
    }

    /**
     * Sends the whole file in one request with autorename. The file is under 150 MB here, so its
     * length fits in an Int.
     */
    private suspend fun writeSmallFile(file: File){
        val fis = openFileStream(file)
        val uploader = client!!.files().uploadBuilder("/"+file.name).withAutorename(true).start()
        try {
            copyChunks(fis.channel, uploader.outputStream,0, file.length().toInt())
            uploader.finish()
        } catch (e: Exception) {
            uploader.abort()
            val cancelledException = UploadCancelledException()
            cancelledException.path = file.absolutePath
            throw cancelledException
        } finally {
            uploader.close()
            closeQuietly(fis)
        }
    }

    /**
     * Each loop sends one chunk starting at offset. A 314,572,800-byte file reaches here at
     * 156,237,824 and appends one more chunk, leaving 2,097,152 bytes. Those bytes are under the
     * chunk size, so the next chunk finishes the session and commits the file.
     */
    private suspend fun continueUploading(file: File, fis: FileInputStream, id: String, startOffset: Long, chunkSize: Int) {
        var offset = startOffset
        val fileLength = file.length()

        while (true) {
            val isLastChunk = (fileLength - offset) <= chunkSize
            val uploader = if (isLastChunk) {
                // The last chunk uses the finish call, which commits the session to the root path
                // under the file's name in ADD mode with autorename.
                client!!.files().uploadSessionFinish(UploadSessionCursor(id, offset), CommitInfo(
                    "/" + file.name,
                    WriteMode.ADD,
                    true,
                    null,
                    false,
                    null,
                    false
                ))
            } else {
                client!!.files().uploadSessionAppendV2(UploadSessionCursor(id, offset))
            }

            try {
                val written = copyChunks(fis.channel, uploader.outputStream, offset, min(chunkSize, (fileLength - offset).toInt()))
                offset += written
                uploader.finish()
            } catch (e: Exception) {
                e.printStackTrace()
                uploader.abort()
                val cancelledException = UploadCancelledException()
                cancelledException.path = file.absolutePath
                cancelledException.sessionId = id
                // The session id and this offset let a later call take the resume branch of
                // uploadFile.
                cancelledException.writtenSize = offset
                throw cancelledException
            } finally {
                uploader.close()
            }

            if (isLastChunk) break
        }
    }

    /**
     * Seeks the channel to offset and copies at most chunkSize bytes. For a chunkSize of 25,000 it
     * reads 10,240, then 10,240, then 4,520. It returns fewer bytes than asked only when the file
     * ends first.
     */
    private suspend fun copyChunks(`in`: FileChannel, out: OutputStream, offset: Long, chunkSize: Int): Int {
        val buffer = ByteBuffer.allocate(1024 * 10)
        var written = 0
        `in`.position(offset)

        while (written < chunkSize) {
            if (!coroutineContext.isActive) {
                throw CancellationException()
            }

            // Reads no further than the chunk, and writes only the bytes read.
            buffer.clear()
            buffer.limit(min(buffer.capacity(), chunkSize - written))
            val read = `in`.read(buffer)
            // End of file, or a read that returns nothing, ends the chunk early.
            if (read <= 0) break
            out.write(buffer.array(), 0, read)
            written += read
        }

        return written
    }

    /**
     * Any failure to open the file becomes an UploadCancelledException that carries the path.
     */
    private fun openFileStream(file: File): FileInputStream {
        try {
            return FileInputStream(file)
        } catch (e: Exception) {
            val cannelledException = UploadCancelledException()
            cannelledException.path = file.absolutePath
            throw cannelledException
        }
    }

    /**
     * A close failure is logged and not rethrown, so it cannot hide the exception being
     * propagated.
     */
    private fun closeQuietly(fis: FileInputStream) {
        try {
            fis.close()
        } catch (e: Exception) {
            Log.e("DropBoxUploadTask",e.message, e)
        }
    }
}
