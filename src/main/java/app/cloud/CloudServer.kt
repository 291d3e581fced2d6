package app.cloud

import android.net.Uri
import com.dropbox.core.DbxHost
import com.google.api.services.drive.Drive
import preferences.AppPreferences

/**
 * Where the cloud clients send their requests: the real services, unless the setting
 * "cloud_server_url" names another server (a base URL such as http://127.0.0.1:8080).
 */
object CloudServer {
    const val PREF_CLOUD_SERVER_URL = "cloud_server_url"

    @JvmStatic
    fun baseUrl(): String? =
        AppPreferences.getInstance().getString(PREF_CLOUD_SERVER_URL, null)?.takeIf { it.isNotEmpty() }

    /** Root URL for the Drive client, ending in '/'. */
    @JvmStatic
    fun driveRootUrl(): String = baseUrl()?.trimEnd('/')?.plus("/") ?: Drive.DEFAULT_ROOT_URL

    /** Hosts for the Dropbox client; with the setting, every Dropbox host is that server. */
    @JvmStatic
    fun dropboxHost(): DbxHost {
        val authority = baseUrl()?.let { Uri.parse(it).encodedAuthority } ?: return DbxHost.DEFAULT
        return DbxHost(authority, authority, authority, authority)
    }
}
