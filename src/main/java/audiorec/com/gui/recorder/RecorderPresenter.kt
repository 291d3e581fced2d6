/*
 * Shows, on the recorder screen, a panel for the recording that just finished, or a hint that the
 * user can dismiss. It keeps one selected recording, which file broadcasts (added, modified,
 * renamed, removed) and recorder events set or clear. Most changes end in updateButtons, which
 * also asks RecorderManager whether a session is running or paused. onCreate registers the file
 * receiver and the RecorderManager observer and restores the selection from its saved path;
 * onViewDestroy undoes both registrations, so the two must stay paired. Button handlers are wired
 * in onActivityCreated, and the overflow actions go to dialogs, the parent presenter or the
 * RecorderEventListener.
 */
package audiorec.com.gui.recorder

import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.audio.AudioSettings
import app.audio.files.RecordingsStore
import app.dialogs.DeleteRecordingsDialog
import app.drawer.FragmentPresenter
import app.melvarex.FileEventListener
import app.melvarex.FileEventReceiver
import app.recording.ui.ShareRecordingJob
import ui.ViewUtils
import app.recording3.Mp4Recording as LocalRecording
import app.recording3.Recording
import databinding.RecorderBinding
import app.ui.helpers.AppUtils
import com.audioRec.R
import listeners.RecorderListener
import recorder.callback.RecorderEventListener
import preferences.AppPreferences

/**
 * Presenter for RecorderFragment which lets the user
 * decide what to do with the recording which just finished
 */
internal class RecorderPresenter(
  fragment: RecorderFragment,
  private val parentPresenter: RecorderFragmentPresenter,
  context: Context,
  private val binding: RecorderBinding
) : FragmentPresenter<RecorderFragment>(fragment, context), FileEventListener,
  RecorderListener {



    private var listener: RecorderEventListener? = null
    /**
     * Null means there is no panel to show; the panel appears only when this is set and the
     * recorder is neither recording nor paused.
     */
    private var selectedRecording: Recording? = null
    private val fileChangeReceiver = FileEventReceiver()

    /**
     * Copies the name, size and duration text into the panel; add, modify and rename events call
     * it again so the text follows the file.
     */
    private fun bindRecording(value: Recording) {
        binding.recordingStopped.stoppedRecordingNameTextView.text = value.nameWithoutExtension
        binding.recordingStopped.stoppedRecordingSizeTextView.text = value.size
        binding.recordingStopped.stoppedRecordingDurationTextView.text = value.duration
    }

    private fun onDismissHintClick(view: View) {
        // user don't want to see this hint again ...
        AppPreferences.getInstance().putBoolean("do_not_show_hint_again", true)
        updateButtons()
    }

    private fun onShowRecordingsClick(view: View) {
        listener?.showRecordings()
    }

    private fun onPlayClick(view: View) {
        val thisRecording = selectedRecording ?: return
        // The selection is cleared after handing it to the listener, so the panel hides and the
        // hint rules apply again.
        listener?.play(thisRecording)
        selectedRecording = null
        updateButtons()
    }

    private fun onShareClick(view: View) {
        val thisRecording = selectedRecording ?: return
        // Returns silently when the fragment has no activity, because the share URI and share job
        // both need one.
        val activity: FragmentActivity = fragment.activity ?: return
        val recordings = arrayListOf(thisRecording.getUri(activity))

        // share current recording ...
        ShareRecordingJob(activity, recordings).share()
    }

    private fun onClearClick(view: View) {
        selectedRecording = null
        updateButtons()
    }

    private fun onMoreClick(view: View) {
        val rec = selectedRecording ?: return
        // show popup menu to let user select if this just recorded recording should be stored
        // or deleted
        val appendAvailable: Boolean = AudioSettings.isFormatAvailable() && rec !is LocalRecording

        AppUtils.showPopupMenu(fragment.context, if (appendAvailable) R.menu.recording_stopped_menu_1 else R.menu.recording_stopped_menu_2, view) { item: MenuItem ->
            onMenuItemSelected(rec, item)
        }
    }

    /**
     * Returns true for each handled item id and false for any other, so the popup can tell whether
     * the click was consumed.
     */
    private fun onMenuItemSelected(rec: Recording, item: MenuItem): Boolean {
        when (item.itemId) {

            R.id.item_continue_recording -> {
                AppUtils.showAppendDialog(
                    fragment.context,
                    rec,
                    // The dialog reports to its parent fragment, the recorder.
                    fragment.childFragmentManager
                )
                return true
            }


            R.id.item_delete -> {
                val dialog = DeleteRecordingsDialog.newInstance(arrayListOf(rec))
                dialog.show(fragment.requireActivity().supportFragmentManager, "delete_dialog")

                return true
            }

            R.id.item_edit -> {
                parentPresenter.showRenameDialog(rec, false)
                return true
            }

            R.id.item_set_as_ringtone -> {
                listener?.setAsRingtone(rec)
                return true
            }

            R.id.item_trim -> {
                listener?.trim(rec)
                return true
            }

            else -> return false
        }
    }

    private fun updateButtons() {
        // Without an attached context the visibility is left as it is.
        val context = fragment.context ?: return
        // A paused session counts as recording, so while paused both the panel and the hint stay
        // hidden.
        val isRecording = RecorderManager.instance.isRecording || RecorderManager.instance.isPaused
        if (selectedRecording != null && !isRecording) {
            ViewUtils.gone(binding.hintContainer)
            ViewUtils.visible(binding.recordingStoppedContainer)
        } else {
            ViewUtils.gone(binding.recordingStoppedContainer)
            // The hint hides while recording, on tablets, or once the user has stored the
            // do-not-show flag through onDismissHintClick.
            val hideHint = isRecording || AppUtils.isTablet(context) || AppPreferences.getInstance().getBoolean("do_not_show_hint_again", false)
            if (hideHint)
                ViewUtils.gone(binding.hintContainer)
            else ViewUtils.visible(binding.hintContainer)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A selection restored in onCreate exists before the views do, so its text is bound here
        // once the view is ready.
        if (selectedRecording != null) bindRecording(selectedRecording!!)
        updateButtons()
    }

    /**
     * Always false, so this presenter never handles back navigation itself.
     */
    fun canGoBack() = false

    fun setListener(listener: RecorderEventListener?) {
        this.listener = listener
    }

    override fun onReset() {
        updateButtons()
    }

    override fun onFilesFolderChanged(
        newPath: String?,
        oldPath: String?
    ) {
    }

    override fun onFileAdded(fileFullPath: String) {
        val recordingsStore = RecordingsStore.getInstance()
        // Any added file replaces the selection; the panel is refreshed only when the store
        // resolves the path to a recording.
        selectedRecording = recordingsStore.getRecording(fileFullPath)
        if (selectedRecording != null) {
            bindRecording(selectedRecording!!)
            updateButtons()
        }
    }

    override fun onStarted() {
    }

    override fun onFileModified(fileFullPath: String) {
        val recordingsStore = RecordingsStore.getInstance()
        // Same handling as an added file, so modifying a file makes it the selection.
        selectedRecording = recordingsStore.getRecording(fileFullPath)
        if (selectedRecording != null) {
            bindRecording(selectedRecording!!)
            updateButtons()
        }
    }

    override fun onFilesRemoved(filesFullPaths: MutableList<String>) {
        // Clears the selection only if its path appears in the removed list; for example, with
        // paths [a, b] and selection c, nothing changes.
        if (filesFullPaths.contains(selectedRecording?.absolutePath)) {
            selectedRecording = null
            updateButtons()
        }
    }

    override fun onFilesLoaded() {
    }

    override fun onFileRenamed(
        fileOldFullPath: String?,
        fileNewFullPath: String?
    ) {
        // Rebinds only when the selected recording already reports the new path, so the renamed
        // name shows in the panel.
        if (selectedRecording != null && TextUtils.equals(selectedRecording!!.absolutePath, fileNewFullPath)) {
            bindRecording(selectedRecording!!)
        }
    }

    override fun onActivityCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onActivityCreated(view, savedInstanceState)
        // setup listeners
        binding.hintLayout.dontShowAgainButton.setOnClickListener { this.onDismissHintClick(it) }

        binding.hintLayout.navigateToRecordingsButton.setOnClickListener { this.onShowRecordingsClick(it) }

        binding.recordingStopped.playButton.setOnClickListener { this.onPlayClick(it) }

        binding.recordingStopped.shareButton.setOnClickListener { this.onShareClick(it) }

        binding.recordingStopped.closeButton.setOnClickListener { this.onClearClick(it) }

        binding.recordingStopped.overflowMenuButton.setOnClickListener { this.onMoreClick(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // attach listener for recorder to have values
        RecorderManager.instance.addObserver(this)
        fileChangeReceiver.setListener(this)
        val broadcastManager = LocalBroadcastManager.getInstance(fragment.requireContext())
        // The same receiver is registered under four filters; the single unregister in
        // onViewDestroy removes all four.
        broadcastManager.registerReceiver(fileChangeReceiver, IntentFilter("ACTION_FILE_ADDED"))

        broadcastManager.registerReceiver(fileChangeReceiver, IntentFilter("ACTION_FILES_REMOVED"))

        broadcastManager.registerReceiver(fileChangeReceiver, IntentFilter("ACTION_FILE_RENAMED"))

        broadcastManager.registerReceiver(fileChangeReceiver, IntentFilter("ACTION_FILE_MODIFIED"))

        // read last selected recording
        val fullPath = savedInstanceState?.getString("recording")
        val recordingsStore = RecordingsStore.getInstance()
        // On a fresh start savedInstanceState is null, so fullPath is null as well; otherwise the
        // path saved in onSaveState is looked up again.
        selectedRecording = recordingsStore.getRecording(fullPath)
    }



    /**
     * resetTime is ignored; every removal simply clears the selection.
     */
    override fun onRecordingRemoved(resetTime: Boolean) {
        selectedRecording = null
        updateButtons()
    }

    override fun onStateChanged() {
        updateButtons()
    }

    override fun onStopped() {
        updateButtons()
    }

    override fun onRelease() {
    }

    override fun onViewDestroy() {
        // Clears the listener before unregistering, then drops the RecorderManager observer so no
        // callbacks reach a destroyed view.
        fileChangeReceiver.clearListener()
        LocalBroadcastManager.getInstance(fragment.requireContext()).unregisterReceiver(fileChangeReceiver)
        RecorderManager.instance.removeObserver(this)
        super.onViewDestroy()
    }

    override fun onSaveState(savedInstanceState: Bundle?) {
        // Only the full path is saved. onCreate resolves it back to a recording through
        // RecordingsStore.
        savedInstanceState?.putString("recording", selectedRecording?.absolutePath)
        super.onSaveState(savedInstanceState)
    }

    companion object

}
