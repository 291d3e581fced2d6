/*
 * Connects the app to Google Drive with a GoogleSignInAccount and carries out each CloudProvider
 * operation (upload, download, list, rename, delete) through a task object built around the
 * current Drive service. setAccount must run before connect. connect builds that service from an
 * OAuth credential limited to the DRIVE_FILE scope and stores a connected flag. isAvailable stays
 * true only while the service exists, and reset clears the account, the service and the flag.
 * Delete and rename run in GlobalScope and do not wait. Upload and download suspend and throw
 * CloudException when syncing is refused while a service exists. Option values are read from
 * AppPreferences on every call.
 */
package app.cloud.drive

import android.content.Context
import android.net.Uri
import app.cloud.CloudException
import app.cloud.CloudFile
import app.cloud.CloudProvider
import app.cloud.CloudProvidersApi
import app.cloud.CloudServer
import core.AppContext
import preferences.AppPreferences
import app.ui.helpers.AppUtils
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import java.io.File
import java.util.Collections
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DriveClient : CloudProvider(CloudProvidersApi.DRIVE_CLOUD_PROVIDER_ID) {

    private var signInAccount: GoogleSignInAccount? = null
    private var driveService: Drive? = null

    override fun isUploadOnlyOnWifi(): Boolean {
        // Defaults to true, so a fresh install uploads only over Wi‑Fi until the user unchecks the
        // option.
        return AppPreferences.getInstance().getBoolean(PREF_DRIVE_UPLOAD_ONLY_ON_WIFI, true)
    }

    override fun isAvailable(context: Context): Boolean = driveService != null

    override fun delete(file: File?) {
        // A null file is ignored silently.
        file ?: return
        // The caller does not wait for this coroutine, and DriveDeleteTask logs any failure
        // instead of reporting it.
        GlobalScope.launch {
            DriveDeleteTask(driveService).deleteFromDrive(file)
        }
    }

    fun setAccount(account: GoogleSignInAccount?) {
        this.signInAccount = account
    }

    /**
     * The connected flag is cleared and the service dropped before notifyDisconnected(), so
     * isAvailable() is already false when that runs.
     */
    override fun reset() {
        AppPreferences.getInstance().remove(PREF_DRIVE_APP_IS_CONNECTED)
        signInAccount = null
        driveService = null
        // Signs out of the client held by GoogleSignInHolder when one exists; the safe call skips
        // this when it is null.
        GoogleSignInHolder.getOrCreate(null)?.signInClient?.signOut()
        notifyDisconnected()
    }

    override suspend fun uploadPendingFiles(context: Context) {
        // Three outcomes: canSync true means the upload runs; canSync false with a service present
        // throws CloudException; no service at all returns without doing anything.
        if (canSync()) {
            DriveUploadTask(driveService).upload(context, isDeleteLocalAfterUpload())
        } else if (isAvailable(AppContext.context)) {
            throw CloudException()
        }
    }

    /**
     * Returns RESULT_CANCELED when no account was set, otherwise RESULT_OK or RESULT_ERROR. The
     * connected flag is saved and notifyConnected() is called only on success.
     */
    fun connect(context: Context): Int {
        // Without a prior setAccount call there is nothing to authorise, so no service is built
        // and the connected flag is left unchanged.
        val account = this.signInAccount ?: return RESULT_CANCELED
        val credential = GoogleAccountCredential.usingOAuth2(
                context,
                Collections.singleton(DriveScopes.DRIVE_FILE)
        )
        // Binds the credential to the signed-in account so that Drive requests carry that user's
        // token.
        credential.setSelectedAccount(account.account)
        driveService = Drive.Builder(
                NetHttpTransport(),
                GsonFactory(),
                credential
        ).setRootUrl(CloudServer.driveRootUrl())
                .setApplicationName(AppUtils.getAppName())
                .build()

        // Availability depends only on driveService being non-null, so this reflects the
        // assignment just above.
        val isConnected = isAvailable(context)
        if (isConnected) {
            AppPreferences.getInstance().putBoolean(PREF_DRIVE_APP_IS_CONNECTED, true)
            notifyConnected()
        }
        return if (isConnected) RESULT_OK else RESULT_ERROR
    }

    override suspend fun downloadFiles(context: Context, files: Array<CloudFile>) {
        // The check runs again for each file, so a throw on the second of three files skips the
        // third, while files already downloaded stay on disk.
        files.forEach { remoteFile ->
            if (canSync()) {
                DriveDownloadTask(driveService).download(context, remoteFile)
            } else if (isAvailable(AppContext.context)) {
                throw CloudException()
            }
        }
    }

    override suspend fun listFiles() : List<CloudFile> {
        val listFilesTask = DriveListFilesTask(driveService)
        return listFilesTask.listFiles()
    }

    override fun rename(file: File?, newNameWithExtension: String) {
        file ?: return
        GlobalScope.launch {
            DriveRenameTask(driveService).renameFile(file, newNameWithExtension)
        }
    }

    /**
     * Defaults to false, so local deletions stay local unless the user opts in.
     */
    override fun isDeleteOnCloudToo(): Boolean =
        AppPreferences.getInstance().getBoolean(PREF_DRIVE_DELETE_ON_CLOUD_TOO, false)

    fun isDeleteLocalAfterUpload(): Boolean {
        return AppPreferences.getInstance()
            .getBoolean(PREF_DRIVE_DELETE_LOCAL_FILE_AFTER_UPLOAD, false)
    }

    override suspend fun getAccountName(): String {
        // Returns an empty string when no account has been set.
        return signInAccount?.displayName ?: ""
    }

    override suspend fun getAccountPhotoUri(): Uri {
        return signInAccount?.photoUrl ?: Uri.EMPTY
    }

    companion object {

        /**
         * DriveSettingsFragment writes these keys and reads the result codes below, so any change
         * must stay in step there.
         */
        internal var PREF_DRIVE_DELETE_LOCAL_FILE_AFTER_UPLOAD: String =
            "DRIVE_DELETE_LOCAL_FILE_AFTER_UPLOAD_KEY"
        internal var PREF_DRIVE_DELETE_ON_CLOUD_TOO: String = "DRIVE_DELETE_ON_CLOUD_TOO_KEY"

        internal var PREF_DRIVE_UPLOAD_ONLY_ON_WIFI: String = "DRIVE_UPLOAD_ONLY_ON_WIFI_KEY"
        private var PREF_DRIVE_APP_IS_CONNECTED: String = "DRIVE_APP_IS_CONNECTED"

        internal var RESULT_OK: Int = 0
        internal var RESULT_ERROR: Int = 2
        internal var RESULT_CANCELED: Int = 1

    }

}
