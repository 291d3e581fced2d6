/*
 * Callbacks fired to each registered listener when a CloudProvider connects or disconnects.
 */
package app.cloud

interface CloudProviderListener {
    fun onDisconnected(provider: CloudProvider)
    fun onConnected(provider: CloudProvider)
}
