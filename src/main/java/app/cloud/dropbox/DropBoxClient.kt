/*
 * Connects the app to Dropbox and runs account, sync, delete and rename requests through one
 * lazily built DbxClientV2. The OAuth token stored in AppPreferences decides whether the provider
 * is available: connect fills it from the Dropbox Auth flow, ensureClient builds the client from
 * it, and reset removes the token, revokes it in the background and drops the client. Downloads
 * and uploads run inside the caller's coroutine and throw CloudException when canSync fails while
 * a token is stored. Delete and rename build the client on the calling thread, then run their task
 * on GlobalScope without waiting for it.
 */
package app.cloud.dropbox

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import app.cloud.CloudException
import app.cloud.CloudFile
import app.cloud.CloudProvider
import app.cloud.CloudServer
import com.dropbox.core.android.Auth
import core.AppContext
import preferences.AppPreferences
import com.dropbox.core.v2.DbxClientV2
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DropBoxClient : CloudProvider(0) {
    private var client: DbxClientV2? = null

    /**
     * Throws IllegalAccessError when no token is stored. The holder is made once and reused, and
     * it reads the token only then; only reset clears it, so a newly stored token reaches
     * requests after that.
     */
    private fun ensureClient() {
        val isAvailable = isAvailable(AppContext.context)
        if (!isAvailable) {
            throw IllegalAccessError()
        }

        if (client == null && isAvailable) {
            val requestConfig = CloudServer.dropboxConfig("AudioRec Recorder")
            client = DbxClientV2(requestConfig, loadAuthToken(), CloudServer.dropboxHost())
        }
    }

    private fun loadAuthToken(): String? {
        return AppPreferences.getInstance().getString("DROP_BOX_AUTH_TOKEN2", null)
    }

    override suspend fun getAccountName(): String {
        ensureClient()
        // A null at any step of this chain gives an empty string, so callers never receive null.
        val currentAccount = client?.users()?.currentAccount?.name?.displayName
        return if (currentAccount != null) currentAccount else ""
    }

    override suspend fun getAccountPhotoUri(): Uri {
        ensureClient()
        var uri: Uri? = null

        val accountUrl = client?.users()?.currentAccount?.profilePhotoUrl
        if (accountUrl != null) {
            uri = Uri.parse(accountUrl)
        }

        // Callers get Uri.EMPTY, not null, when the account has no profile photo URL.
        return if (uri == null) Uri.EMPTY else uri
    }

    override fun isAvailable(context: Context): Boolean {
        val authToken = loadAuthToken()
        // A missing or empty token both count as not connected; ensureClient and the sync methods
        // rely on this check.
        return !TextUtils.isEmpty(authToken)
    }

    override fun isUploadOnlyOnWifi(): Boolean {
        return AppPreferences.getInstance().getBoolean("DROP_BOX_UPLOAD_ONLY_ON_WIFI_KEY", true)
    }

    override fun isDeleteOnCloudToo(): Boolean {
        return AppPreferences.getInstance().getBoolean("DROP_BOX_DELETE_ON_CLOUD_TOO_KEY", false)
    }

    // Returns 2 when the Dropbox sign-in flow was started, 0 otherwise.
    fun connect(context: Context): Int {
        var resultCode = 0
        // Sign-in starts only when there is neither a stored token nor a token from a finished
        // Auth flow. A second call after the flow returns takes the else branch and saves that
        // token.
        if (!isAvailable(context) && Auth.getOAuth2Token() == null) {
            Auth.startOAuth2Authentication(context, "YOUR_DROPBOX_APP_KEY")
            resultCode = 2
        } else {
            if (!isAvailable(context)) {
                AppPreferences.getInstance().putString("DROP_BOX_AUTH_TOKEN2", Auth.getOAuth2Token())
            }
            notifyConnected()
        }
        return resultCode
    }

    override fun reset() {
        AppPreferences.getInstance().remove("DROP_BOX_AUTH_TOKEN2")
        // The client is captured before it is set to null below, because the launched coroutine
        // may run after that line and would then find no client to revoke.
        val currentClient = client
        GlobalScope.launch {
            currentClient?.auth()?.tokenRevoke()
        }

        client = null
        notifyDisconnected()
    }

    override suspend fun downloadFiles(context: Context, files: Array<CloudFile>) {
        for (file in files) {
            // canSync is checked for each file, so if it changes midway, the loop throws
            // CloudException at the next file while a token is stored. Without a token, the
            // remaining files are skipped silently.
            if (canSync()) {
                ensureClient()
                val downloadTask = DropBoxDownloadTask(client)
                downloadTask.download(context, file)
            } else {
                if (isAvailable(AppContext.context)) {
                    throw CloudException()
                }
            }
        }
    }

    override suspend fun uploadPendingFiles(context: Context) {
        if (canSync()) {
            ensureClient()
            val task = DropBoxUploadTask(client)
            task.upload(context, isDeleteLocalFileAfterUpload())
        } else {
            if (isAvailable(AppContext.context)) {
                throw CloudException()
            }
        }
    }

    override fun delete(file: File?) {
        if (file != null) {
            // Returns before the task ends.
            ensureClient()
            GlobalScope.launch {
                val task = DropBoxDeleteTask(client)
                task.deleteFile(file)
            }
        }
    }

    override fun rename(file: File?, newNameWithExtension: String) {
        if (file != null) {
            ensureClient()
            GlobalScope.launch {
                val task = DropBoxRenameTask(client)
                task.renameFile(file, newNameWithExtension)
            }
        }
    }

    override suspend fun listFiles(): List<CloudFile> {
        val task = DropBoxListFilesTask(client)
        return task.listFiles()
    }

    fun isDeleteLocalFileAfterUpload(): Boolean {
        return AppPreferences.getInstance().getBoolean("DROP_BOX_DELETE_LOCAL_FILE_AFTER_UPLOAD_KEY", false)
    }
}
