/*
 * Uploads a pending recording into one Drive folder and reports the outcome as an UploadState. The
 * public uploadFile looks up the folder id and creates the folder when none is found. It then
 * passes the file to the private uploadFile, which builds a create request parented to that
 * folder. A null client or a missing folder yields a state with only the cloud id and path set.
 * Success also sets the date and the uploaded flag. Errors thrown by the Drive calls themselves
 * are not caught here.
 */
package app.cloud.drive

import android.text.TextUtils
import android.util.Log
import app.audio.Analytics
import app.audio.StorageUtils
import app.cloud.CloudHelpers
import app.cloud.CloudProvidersApi
import app.cloud.PendingFile
import app.cloud.UploadState
import audiorec.com.gui.cloud.tasks.CloudUploadTask
import com.google.api.client.http.FileContent
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import java.util.Date

class DriveUploadTask(private val drive: Drive?) : CloudUploadTask() {

    /**
     * Creates the folder at the Drive root, since no parent is set, and asks only for the id field
     * back. The client is assumed non-null because the caller checks it first.
     */
    private fun createFolder(): String {
        val folder = File()
        folder.name = "AudioRec Recordings"
        folder.mimeType = "application/vnd.google-apps.folder"
        return drive!!.files().create(folder).setFields("id").execute().id
    }

    private fun uploadFile(file: java.io.File, parentFolder: String, direct: Boolean) {
        val dFile = File().setName(file.name)
        dFile.parents = listOf(parentFolder)
        val mediaContent = FileContent(StorageUtils.getMimeType(file), file)
        val request = drive?.files()
            ?.create(dFile, mediaContent)
            ?.setFields("id")
        if (request == null) {
            // A missing client surfaces as an UploadCancelledException carrying the local path,
            // not as a returned state.
            val ex = UploadCancelledException()
            ex.path = file.absolutePath
            throw ex
        }
        // Small files (up to 5 MB) are sent in a single request
        request.mediaHttpUploader.setDirectUploadEnabled(direct)
        request.execute()
    }

    override suspend fun uploadFile(pendingFile: PendingFile): UploadState {
        if (drive == null) {
            Log.e(
                "GoogleDriveUploadTask",
                "[Drive upload] - drive client is null. Aborting file uploadIfConnected ..."
            )
            // Failure states carry only the cloud id and path; date and uploaded flag keep their
            // defaults.
            return UploadState().apply {
                cloudId = CloudProvidersApi.DRIVE_CLOUD_PROVIDER_ID
                path = pendingFile.file.absolutePath
            }
        }
        Log.i(
            "GoogleDriveUploadTask",
            "[Drive upload] - start uploading file: " + pendingFile.file.absolutePath
        )
        // Integer division truncates. A file of 6,291,455 bytes counts as 5 MB and goes direct,
        // while 6,291,456 bytes counts as 6 and does not.
        val fileSizeMb = pendingFile.file.length() / 1024 / 1024
        val start = System.currentTimeMillis()
        var folderId = CloudHelpers.getFolderId(drive)
        if (TextUtils.isEmpty(folderId)) {
            folderId = createFolder()
        }
        // Also catches a null or empty id returned by createFolder.
        if (TextUtils.isEmpty(folderId)) {
            Log.e(
                "GoogleDriveUploadTask",
                "[Drive upload] - cannot create drive folder. Aborting file upload ..."
            )
            return UploadState().apply {
                cloudId = CloudProvidersApi.DRIVE_CLOUD_PROVIDER_ID
                path = pendingFile.file.absolutePath
            }
        }
        uploadFile(pendingFile.file, folderId!!, fileSizeMb <= 5)
        Log.i(
            "GoogleDriveUploadTask",
            "[Drive upload] - upload duration: " + (System.currentTimeMillis() - start) / 1000 + " sec [" + pendingFile.file.absolutePath + "]"
        )
        return UploadState().apply {
            cloudId = CloudProvidersApi.DRIVE_CLOUD_PROVIDER_ID
            path = pendingFile.file.absolutePath
            uploadedDate = Analytics.formatDate(Date(), "MMM dd, kk:mm")
            isUploaded = true
        }
    }
}
