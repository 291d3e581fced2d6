/*
 * Bottom sheet listing the actions for one recording and reporting the chosen one to the target
 * fragment. The caller sets the recording with setSelectedRecording before showing the sheet; it
 * is saved under recording_key so it survives recreation. onCreateView shows the recording's path,
 * fills the list with six ActionItem rows carrying tinted left icons, and routes clicks to
 * onActionItemClick, which passes the row's actionId and the recording to a
 * RecordingActionListener.
 */
package app.recording.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import app.audio.Analytics
import app.entitlement.EntitlementService
import app.recording3.Recording
import app.ui.binding.PlayerActionBottomSheetBinding
import com.audioRec.R

class RecordingActionsBottomSheet : FullHeightBottomSheet() {
    /**
     * Null until set by the caller or restored from state; while null, a click only dismisses the
     * sheet.
     */
    private var selectedRecording: Recording? = null
    /**
     * Set in onCreateView; reading binding before then throws through the !!.
     */
    private var _binding: PlayerActionBottomSheetBinding? = null

    /**
     * Lazy because getString needs an attached fragment. Each id equals its array index, so
     * tapping row 3 reports id 3, the delete action.
     */
    private val actionItems: Array<ActionItem> by lazy {
        arrayOf(
            ActionItem(0, getString(R.string.share), R.drawable.ic_share),
            ActionItem(1, getString(R.string.rename), R.drawable.ic_edit),
            ActionItem(2, getString(R.string.trim), R.drawable.ic_cut),
            ActionItem(3, getString(R.string.delete), R.drawable.ic_delete),
            ActionItem(4, getString(R.string.continue_recording), R.drawable.ic_mic),
            ActionItem(5, getString(R.string.set_as_ringtone), R.drawable.ic_ringtone)
        )
    }

    private val binding: PlayerActionBottomSheetBinding get() = _binding!!

    fun setSelectedRecording(item: Recording?) {
        this.selectedRecording = item
    }

    /**
     * dismiss() runs on every click, whether or not a listener was notified.
     */
    private fun onActionItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        if (selectedRecording != null) {
            // If no target fragment is set, or it does not implement RecordingActionListener, the
            // selection is dropped.
            val listener = targetFragment as? RecordingActionListener

            if (listener != null) {
                listener.onActionSelected(actionItems[position].actionId, selectedRecording!!)
            }
        }

        dismiss()
    }

    public override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): android.view.View {
        _binding = PlayerActionBottomSheetBinding.inflate(inflater, container, false)
        val key = "recording_key"
        // A saved recording takes precedence; with no saved state, the value from
        // setSelectedRecording is kept.
        selectedRecording = savedInstanceState?.getParcelable<Recording>(key) ?: selectedRecording
        // Empty text when no recording is selected.
        binding.filePath.text = selectedRecording?.absolutePath ?: ""
        binding.listView.onItemClickListener = AdapterView.OnItemClickListener { parent,
                                                                                view,
                                                                                position,
                                                                                id ->
            onActionItemClick(parent, view, position, id)
        }

        binding.listView.adapter = object :
            ArrayAdapter<ActionItem>(requireContext(), android.R.layout.simple_list_item_1, android.R.id.text1, actionItems) {
            public override fun getView(position: Int, convertView: android.view.View?, parent: ViewGroup): android.view.View {
                val textView = super.getView(position, convertView, parent) as TextView
                // The icon is taken by position from the same array the adapter shows, so each row
                // gets its own icon.
                val resId = this@RecordingActionsBottomSheet.actionItems[position].iconRes

                textView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0)

                // Index 0 is the left compound drawable just set from the icon resource.
                val drawable = textView.compoundDrawables.getOrNull(0)

                if (drawable != null) {
                    // The tint comes from the theme attribute
                    // recordingSelectionBottomSheetIconTint, resolved each time a row is bound.
                    drawable.setTint(
                            EntitlementService.themeColor(
                                    context,
                                    R.attr.recordingSelectionBottomSheetIconTint
                            )
                    )
                }

                // A 24 dp gap between icon and label, converted to pixels.
                textView.compoundDrawablePadding = Analytics.dpToPx(24f, context).toInt()
                return textView
            }
        }
        return binding.root
    }

    /**
     * Stored under the same key that onCreateView reads back.
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable("recording_key", selectedRecording)
        super.onSaveInstanceState(outState)
    }

    /**
     * This is the view FullHeightBottomSheet expands; it needs the binding, so it is valid only
     * after onCreateView.
     */
    override fun getContentView(): android.view.View = binding.sheetLayout

    companion object {
    }
}
