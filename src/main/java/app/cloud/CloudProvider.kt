/*
 * Base for cloud backends: subclasses supply upload, download, listing, rename, delete and account
 * lookups, while this class keeps a listener list and a display name. Adding, removing and
 * notifying listeners are synchronized on the instance, so notifications never interleave with
 * changes to the private list, and a listener already present is not added twice. canSync combines
 * the device's network state with the subclass's Wi-Fi-only and availability answers.
 */
package app.cloud

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import core.AppContext
import app.ui.helpers.AppUtils
import com.dropbox.core.BadResponseException
import com.dropbox.core.DbxApiException
import com.dropbox.core.InvalidAccessTokenException
import com.dropbox.core.NetworkIOException
import com.dropbox.core.RetryException
import java.io.File
import java.io.IOException

abstract class CloudProvider(val providerId: Int) {

    @Synchronized
    fun addListener(listener: CloudProviderListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    /**
     * True only when a network is connected or connecting, the provider is available, and the
     * network is Wi-Fi or isUploadOnlyOnWifi() returns false.
     */
    protected fun canSync(): Boolean {
        val cm = AppContext.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        val connected = activeNetwork != null && activeNetwork.isConnectedOrConnecting
        val onWifi = activeNetwork != null && activeNetwork.type == ConnectivityManager.TYPE_WIFI

        // Example: on mobile data with isUploadOnlyOnWifi() true, connected is true and onWifi
        // false, so the result is false and isAvailable is never called.
        return connected && (onWifi || !isUploadOnlyOnWifi()) && isAvailable(AppContext.context)
    }

    @Synchronized
    fun notifyConnected() {
        for (listener in listeners) {
            listener.onConnected(this)
        }
    }

    @Synchronized
    fun notifyDisconnected() {
        for (listener in listeners) {
            listener.onDisconnected(this)
        }
    }

    @Synchronized
    fun removeListener(listener: CloudProviderListener) {
        listeners.remove(listener)
    }

    override fun toString(): String {
        return name
    }

    abstract fun delete(file: File?)

    fun loadName(context: Context) {
        name = AppUtils.getCloudName(context, providerId)
    }

    abstract fun isDeleteOnCloudToo(): Boolean

    abstract suspend fun uploadPendingFiles(context: Context)

    @Throws(
        BadResponseException::class,
        DbxApiException::class,
        InvalidAccessTokenException::class,
        NetworkIOException::class,
        RetryException::class
    )
    abstract suspend fun getAccountPhotoUri(): Uri?

    @Throws(
        BadResponseException::class,
        DbxApiException::class,
        InvalidAccessTokenException::class,
        NetworkIOException::class,
        RetryException::class
    )
    abstract suspend fun getAccountName(): String

    abstract suspend fun listFiles(): List<CloudFile>

    @Throws(IOException::class)
    abstract suspend fun downloadFiles(context: Context, cloudFiles: Array<CloudFile>)

    abstract fun rename(file: File?, newName: String)

    abstract fun isUploadOnlyOnWifi(): Boolean

    /**
     * Set only by loadName; reading it, including through toString, before loadName runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var name: String

    abstract fun isAvailable(context: Context): Boolean

    abstract fun reset()

    companion object {}

    private val listeners = mutableListOf<CloudProviderListener>()
}
