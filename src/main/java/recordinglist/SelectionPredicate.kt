/*
 * Implemented by FileSelectionPresenter, which answers from its SelectionTracker.
 */
package recordinglist

import app.recording3.Recording

/** Tells a recordings adapter which rows are selected. */
interface SelectionPredicate {
    fun isSelected(recording: Recording): Boolean
}
