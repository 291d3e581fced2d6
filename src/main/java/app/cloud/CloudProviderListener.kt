package app.cloud

/**
 * Both callbacks run while the provider's instance lock is held.
 */
interface CloudProviderListener {
    fun onStarted(provider: CloudProvider)
    fun onFinished(provider: CloudProvider)
}
