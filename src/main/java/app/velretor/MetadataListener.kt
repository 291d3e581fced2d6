package app.velretor

/**
 * Receives the current selectable item whenever it changes, for example an
 * VelreTorMetadata.
 */
interface MetadataListener {
    fun onMetadataChanged(metadata: SelectableItem)
}
