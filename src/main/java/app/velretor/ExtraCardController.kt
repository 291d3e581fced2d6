/*
 * Implemented by RecordingsSource, where each card call replaces the header state and refreshes
 * the adapter.
 */
package app.velretor

/**
 * The extra cards of the recordings list: the import card (with its progress) and the empty state.
 */
interface ExtraCardController {
    fun showCard()
    fun hideCard()
    fun updateProgress(progress: Int, movingFile: String?)
    /** True when there are no recordings to list, so the empty state is due. */
    fun shouldShowCard(): Boolean
}
