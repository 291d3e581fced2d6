/*
 * Points the Drive and Dropbox clients at an optional server named by one setting, read through
 * baseUrl. An empty value counts as unset, and every helper then returns the stock endpoint. Drive
 * takes the base URL as its root; Dropbox takes its host in every host slot plus a request
 * rewriter.
 */
package app.cloud

import android.net.Uri
import com.dropbox.core.DbxHost
import com.dropbox.core.DbxRequestConfig
import com.dropbox.core.http.HttpRequestor
import com.dropbox.core.http.StandardHttpRequestor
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

    /**
     * Hosts for the Dropbox client; with the setting, every Dropbox host is that server's host (the SDK takes no
     * port: dropboxConfig adds it).
     */
    @JvmStatic
    fun dropboxHost(): DbxHost {
        // A value with no parseable host falls back to the default hosts.
        val host = baseUrl()?.let { Uri.parse(it).host } ?: return DbxHost.DEFAULT
        return DbxHost(host, host, host, host)
    }

    /**
     * Request config for the Dropbox client; with the setting, its requests (which the SDK writes as
     * https://host/path) go to that server's base URL.
     */
    @JvmStatic
    fun dropboxConfig(clientId: String): DbxRequestConfig {
        val builder = DbxRequestConfig.newBuilder(clientId)
        val base = baseUrl()?.trimEnd('/') ?: return builder.build()
        val prefix = "https://" + Uri.parse(base).host
        return builder.withHttpRequestor(object : StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
            // The https-plus-host prefix the SDK writes is swapped for the full base URL, so
            // scheme and port come from the setting; URLs on other hosts pass unchanged.
            override fun prepRequest(url: String, headers: Iterable<HttpRequestor.Header>, streaming: Boolean) =
                super.prepRequest(if (url.startsWith(prefix)) base + url.removePrefix(prefix) else url, headers, streaming)
        }).build()
    }
}
