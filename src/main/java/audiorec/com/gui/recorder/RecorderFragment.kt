/*
 * Runs the recording screen: it turns taps on the mic, pause, resume and abort buttons into calls
 * on the RecorderManager singleton, and redraws those buttons when the manager reports state
 * changes back through RecorderController. When audio or storage permissions are missing, the
 * requested action is parked in triggeredAction (and appendedRecording for appends), and the
 * presenter reads and clears it through RecorderCallbacks. Setup and teardown are paired by
 * lifecycle: onCreate registers the settings receiver and player requests and onDestroy undoes
 * them, while onCreateView adds the observer and onDestroyView removes it. The pending action and
 * the appended recording survive recreation through the saved-state bundle.
 */
package audiorec.com.gui.recorder

import android.content.DialogInterface
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.audio.Analytics
import app.audio.AudioSettings
import recorder.callback.RecorderEventListener
import recorder.callback.PermissionFlowHost
import com.audioRec.R
import listeners.RecorderListener
import app.dialogs.AbortRecordingDialog
import app.dialogs.BaseMessageDialog
import app.dialogs.CancelDialog
import app.drawer.PresenterFragment
import app.audio.files.RecordingsStore
import audiorec.com.gui.main.AudioRecActivity
import app.ui.helpers.AppUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import app.player.RecordingActionListener
import preferences.AppPreferences
import receivers.SettingsReceiver
import app.recording3.Recording
import app.settings.AudioSettingsFragment
import ui.ButtonAnimations

/**
 * Besides presenting the recorder, it receives settings broadcasts, results from its dialogs, and
 * append requests through onContinueRecording.
 */
class RecorderFragment : PresenterFragment<RecorderFragmentPresenter>(), SettingsReceiver.Listener, BaseMessageDialog.DialogResultListener, RecordingActionListener {

    /**
     * Created only in registerSettingsReceiver; unregisterSettingsReceiver dereferences it with
     * !!, so it assumes onCreate ran first.
     */
    private var settingsReceiver: SettingsReceiver? = null
    /**
     * Stopped before an append starts, and forwarded to the presenter whenever it is set.
     */
    private var playerRequests: RecorderEventListener? = null
    /**
     * Set by onStarted and cleared by the stop, abort and pause callbacks; together with
     * manager.isRecording it decides whether the pause button may show.
     */
    private var recording = false
    private var permissionDenied = false
    /**
     * The recording waiting to be appended to while permissions are requested; null when no append
     * is pending.
     */
    private var appendedRecording: Recording? = null
    private val buttonHandler = ClickHandler()
    private val recorderController = RecorderController()
    /**
     * -1 means no pending action, 0 a mic start and 1 an append, each set while permissions were
     * missing. The presenter reads it through getPendingAction(), it is cleared after a full grant, and it
     * survives recreation through onSaveInstanceState/onCreate.
     */
    private var triggeredAction = -1

    /**
     * Owns the four recorder buttons: it routes their clicks and sets their icons and visibility
     * for a given recorder state.
     */
    inner class ClickHandler : View.OnClickListener {

        /**
         * Brings the buttons in line with the manager's current state without animation, and is
         * called through updateRecordingTime from both onCreateView and onStart. A paused recorder
         * counts as recording here, so the stop icon and abort button stay on screen while paused.
         */
        fun bindToManager(manager: RecorderManager) {
            bindClickListeners()
            updateButtons(isRecording = manager.isRecording || manager.isPaused, isPaused = manager.isPaused, animate = false)

            if (manager.isPaused) {
                requireViewPresenter().getBinding().micButton.setImageResource(R.drawable.ic_action_stop_white_vector)
            }

            // Context.getColor(int) exists only from API 23; older devices use the deprecated
            // Resources.getColor.
            if (Analytics.isSdkAtLeast(Build.VERSION_CODES.M)) {
                requireViewPresenter().getBinding().micButton.rippleColor = activity!!.getColor(android.R.color.black)
            } else {
                requireViewPresenter().getBinding().micButton.rippleColor = activity!!.resources.getColor(android.R.color.black)
            }
        }

        override fun onClick(v: View) {
            when (v.id) {
                R.id.mic_button -> onMicButtonClicked()
                R.id.abort_button -> showAbortConfirmation()
                R.id.pause_button -> pauseRecording()
                R.id.resume_button -> recorderController.toggleRecording()
            }
        }

        /**
         * An idle recorder starts, or asks for permissions first. A recording or paused one is
         * stopped, so tapping the mic while paused ends the recording rather than resuming it.
         */
        private fun onMicButtonClicked() {
            if (!RecorderManager.getInstance().isRecording && !RecorderManager.getInstance().isPaused) {
                if (presenter!!.hasAudioAndStoragePermissions(context!!)) {
                    recorderController.toggleRecording()
                } else {
                    // Marks a mic start as pending, so the presenter can run it once permissions
                    // are granted.
                    triggeredAction = 0

                    presenter?.showPermissionRationale(activity!!)
                }

            } else {
                RecorderManager.getInstance().stopRecording()
            }
        }

        fun updateButtons(isRecording: Boolean, isPaused: Boolean, animate: Boolean) {
            applyButtonVisibility(isRecording, isPaused, animate, false)
        }

        /**
         * When skipAnimation is true, the abort button is left untouched and only the pause button
         * changes. For example, onPaused calls this with (true, true, true) after clearing
         * recording, so the pause button shows only if the manager still reports recording;
         * otherwise abort fades in and pause is hidden, while resume becomes visible.
         */
        fun applyButtonVisibility(isRecording: Boolean, isPaused: Boolean, animate: Boolean, skipAnimation: Boolean) {
            val manager = RecorderManager.getInstance()

            if (isRecording) {
                requireViewPresenter().getBinding().micButton.setImageResource(R.drawable.ic_action_stop_white_vector)
                requireViewPresenter().getBinding().resumeButton.visibility = if (isPaused) View.VISIBLE else View.GONE

                // Pausing is offered only while recording and when the current format supports it
                val pauseVisible = (manager.isRecording || recording) && AudioSettings.isFormatAvailable()

                if (animate) {
                    if (pauseVisible) {
                        if (!skipAnimation) {
                            ButtonAnimations.swapIn(requireViewPresenter().getBinding().abortButton, requireViewPresenter().getBinding().pauseButton)
                        } else {
                            ButtonAnimations.fadeIn(requireViewPresenter().getBinding().pauseButton)
                        }

                    } else {
                        if (!skipAnimation) {
                            ButtonAnimations.fadeIn(requireViewPresenter().getBinding().abortButton)
                        }

                        requireViewPresenter().getBinding().pauseButton.visibility = View.INVISIBLE
                    }

                } else {
                    if (!skipAnimation) {
                        requireViewPresenter().getBinding().abortButton.visibility = View.VISIBLE
                    }

                    requireViewPresenter().getBinding().pauseButton.visibility = if (pauseVisible) View.VISIBLE else View.INVISIBLE
                }
            } else {
                // Idle state: the resume button is removed from layout, while abort and pause are
                // only made invisible or animated out.
                requireViewPresenter().getBinding().resumeButton.visibility = View.GONE
                requireViewPresenter().getBinding().micButton.setImageResource(R.drawable.ic_mic_white_vector)

                if (animate) {
                    ButtonAnimations.swapOut(requireViewPresenter().getBinding().abortButton, requireViewPresenter().getBinding().pauseButton)
                } else {
                    requireViewPresenter().getBinding().abortButton.visibility = View.INVISIBLE
                    requireViewPresenter().getBinding().pauseButton.visibility = View.INVISIBLE
                }
            }
        }

        private fun bindClickListeners() {
            requireViewPresenter().getBinding().micButton.setOnClickListener(this)
            requireViewPresenter().getBinding().pauseButton.setOnClickListener(this)
            requireViewPresenter().getBinding().abortButton.setOnClickListener(this)
            requireViewPresenter().getBinding().resumeButton.setOnClickListener(this)
        }

        private fun pauseRecording() {
            RecorderManager.getInstance().pauseRecording()
        }

        /**
         * The preference defaults to true, so the dialog shows unless the user turned it off. If
         * the dialog is wanted but there is no activity, the tap does nothing.
         */
        private fun showAbortConfirmation() {
            val showDialog = AppPreferences.getInstance().getBoolean(getString(R.string.show_confirmation_dialog_abort_key), true)

            if (showDialog && activity != null) {
                val dialog = AbortRecordingDialog.newInstance()
                dialog.show(activity!!.supportFragmentManager, BaseMessageDialog.DialogIdentifier.DialogId.DIALOG_ID_ABORT.toString())
            } else if (!showDialog) {
                RecorderManager.getInstance().abortRecording()
            }
        }
    }

    /**
     * Observer of RecorderManager, registered while the view exists; toggleRecording is also
     * called directly from clicks and from the presenter.
     */
    inner class RecorderController : RecorderListener {

        /**
         * skipAnimation is passed through to applyButtonVisibility so the abort button is not
         * animated again.
         */
        override fun onStarted(skipAnimation: Boolean) {
            requireViewPresenter().getBinding().resumeButton.visibility = View.GONE

            if (activity != null) {
                activity!!.invalidateOptionsMenu()
            }

            if (!recording) {
                recording = true
            }

            buttonHandler.applyButtonVisibility(true, false, true, skipAnimation)
            refreshTimerView()

            // The keep-screen-on flag is added only when the preference is set, and
            // onRecordingEnded clears it.
            if (isKeepScreenOnEnabled()) {
                try {
                    activity!!.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } catch (e: Exception) {
                    Log.e("RecorderFragment", e.message, e)
                }

            }
        }

        /**
         * Unlike the abort, pause and end callbacks, this one does not refresh the options menu or
         * the recording cards.
         */
        override fun onStopped() {
            recording = false
            buttonHandler.updateButtons(false, false, true)
        }

        override fun onAborted() {
            Toast.makeText(activity, getString(R.string.recording_aborted_toast), Toast.LENGTH_SHORT).show()
            recording = false

            if (activity != null) {
                requireActivity().invalidateOptionsMenu()
                buttonHandler.updateButtons(false, false, true)
                refreshTimerView()
            }
        }

        /**
         * The toast is shown even when no activity is attached, while the button and menu updates
         * are skipped in that case.
         */
        override fun onPaused() {
            recording = false

            if (activity != null) {
                requireActivity().invalidateOptionsMenu()
                buttonHandler.updateButtons(true, true, true)
            }

            Toast.makeText(activity, getString(R.string.recorder_paused), Toast.LENGTH_SHORT).show()
        }

        /**
         * The activity is read once, so the same instance is used for the menu update and for
         * clearing the keep-screen-on flag.
         */
        override fun onRecordingEnded() {
            val currentActivity = activity
            if (currentActivity != null) {
                requireActivity().invalidateOptionsMenu()
                buttonHandler.updateButtons(false, false, true)
                refreshTimerView()

                try {
                    currentActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } catch (e: Exception) {
                    Log.e("RecorderFragment", e.message, e)
                }

            }
        }

        override fun onIdle() {}

        /**
         * Pauses when the manager reports recording; otherwise it starts. The resume button calls
         * this, so resuming from a pause goes through startRecording whenever the manager reports
         * not recording while paused.
         */
        fun toggleRecording() {
            if (RecorderManager.getInstance().isRecording) {
                RecorderManager.getInstance().pauseRecording()
            } else {
                // The scope is made per call with a SupervisorJob, and activity!! is read only
                // when the coroutine runs on the main thread.
                CoroutineScope(Dispatchers.Main + SupervisorJob()).launch {
                    RecorderManager.getInstance().startRecording(activity!!)
                }

                // Called right away rather than after startRecording finishes, so the buttons
                // switch to the recording layout before the manager reports anything.
                onStarted(false)
            }
        }
    }

    /**
     * Gives the presenter read and clear access to the fragment's pending-permission state, and
     * lets it restart actions.
     */
    inner class RecorderCallbacks : PermissionFlowHost {

        /**
         * Goes through onContinueRecording, so playback is stopped and permissions are checked
         * again.
         */
        override fun continueRecording(recording: Recording) {
            onContinueRecording(recording)
        }

        override fun clearAppendedRecording() {
            appendedRecording = null
        }

        override fun clearPendingAction() {
            triggeredAction = -1
        }

        override fun toggleRecording() {
            recorderController.toggleRecording()
        }

        override fun getPendingAction(): Int {
            return triggeredAction
        }

        override fun getAppendedRecording(): Recording? {
            return appendedRecording
        }

        override fun setPermissionDenied(denied: Boolean) {
            // Whatever the presenter reports here is held in permissionDenied. onResume consumes it once
            // to show the permissions-denied dialog.
            this@RecorderFragment.permissionDenied = denied
        }
    }

    /**
     * The view comes from the presenter, and updateRecordingTime needs its binding, so it must run
     * after createView.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View? = presenter?.createView(inflater, container, savedInstanceState)
        // Its callbacks draw on the view's buttons, so it follows the recorder while a view exists.
        RecorderManager.getInstance().addObserver(recorderController)
        updateRecordingTime()
        return view
    }

    /**
     * Mirrors onCreate: player requests are cleared and the settings receiver is unregistered.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Undoes the receiver and player-requests hookup, which onCreate and setPlayerRequests set up.
        setPlayerRequests(null)
        unregisterSettingsReceiver()
    }

    /**
     * The observer is removed before the view goes away, because its callbacks touch the binding.
     */
    override fun onDestroyView() {
        RecorderManager.getInstance().removeObserver(recorderController)
        requireViewPresenter().getBinding().timerText.stop()
        super.onDestroyView()
    }

    /**
     * Showing a dialog fragment after state is saved throws, so in that case the tap falls through
     * to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.recorder_options_menu_item && activity != null) {
            if (isStateSaved || isRemoving) return super.onOptionsItemSelected(item)

            val sheet = AudioSettingsFragment()
            val fragmentManager = requireFragmentManager()
            sheet.show(fragmentManager, "recorder_bottom_sheet")
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        requireViewPresenter().getBinding().recordingCards.stop()
    }

    /**
     * The settings item is hidden while recording. On devices that AppUtils does not treat as
     * tablets, the sort and search items are always hidden.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        val optionsItem = menu.findItem(R.id.recorder_options_menu_item)
        val sortItem = menu.findItem(R.id.player_sort_menu_item)
        val searchItem = menu.findItem(R.id.search)

        optionsItem?.isVisible = !RecorderManager.getInstance().isRecording

        if (sortItem != null && !AppUtils.isTablet(requireContext())) {
            sortItem.isVisible = false
        }

        if (searchItem != null && !AppUtils.isTablet(requireContext())) {
            searchItem.isVisible = false
        }
    }

    /**
     * Only request code 2 is handed to the presenter; any other code goes to the default handling.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 2) {
            presenter?.onPermissionsResult(permissions, grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onResume() {
        super.onResume()
        requireViewPresenter().getBinding().recordingCards.resume()

        // Cleared before the dialog is shown, so each denial reported by the presenter produces
        // the dialog only once.
        if (permissionDenied) {
            permissionDenied = false
            val dialog = CancelDialog.newInstance(BaseMessageDialog.DialogIdentifier.DialogId.DIALOG_ID_PERMISSIONS_DENIED)
            dialog.setMessageText(getString(R.string.user_denied_audio_perm))
            dialog.setPositiveButtonText(getString(R.string.open_settings))
            // Shown as this fragment's child, so the result reaches onDialogResult as
            // DIALOG_ID_PERMISSIONS_DENIED, which opens the app settings.
            dialog.show(childFragmentManager, "show warning dialog")
        }
    }

    /**
     * Saves the pending action and appended recording, which onCreate restores.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(SAVED_TRIGGERED_ACTION, triggeredAction)
        outState.putParcelable(SAVED_APPENDED_RECORDING, appendedRecording)
        super.onSaveInstanceState(outState)
    }

    /**
     * Rebinds the buttons and the timer text each time the fragment becomes visible.
     */
    override fun onStart() {
        super.onStart()
        updateRecordingTime()
    }

    /**
     * Playback is stopped even when the append then has to wait for permissions.
     */
    override fun onContinueRecording(recording: Recording) {
        playerRequests?.stopPlayback()

        // A null presenter counts as missing permissions and takes the deferred path.
        if (presenter?.hasAudioAndStoragePermissions(requireContext()) == true) {
            RecorderManager.getInstance().appendRecording(recording)
        } else {
            // The recording is kept so the append can be retried once permissions are granted;
            // clearAppendedRecording clears it again.
            triggeredAction = 1
            appendedRecording = recording
            presenter?.showPermissionRationale(requireActivity())
        }
    }

    /**
     * Returns false when there is no presenter.
     */
    override fun usesSharedPresenter(): Boolean {
        return presenter?.isRecordingCardsShown() ?: false
    }

    override fun createPresenter(): RecorderFragmentPresenter {
        return RecorderFragmentPresenter(this, requireContext(), RecorderCallbacks())
    }

    /**
     * The broadcast can arrive while the fragment is detached, so it is ignored then.
     */
    override fun onSettingsChanged() {
        if (!isAdded) return

        if (activity != null) {
            // Rebuilding the menu reapplies onPrepareOptionsMenu, so the options item reflects the new settings.
            requireActivity().invalidateOptionsMenu()
        }
    }

    /**
     * Any other dialog id, including the abort dialog, is ignored here.
     */
    override fun onDialogResult(dialog: DialogInterface, which: Int, id: BaseMessageDialog.DialogIdentifier.DialogId) {
        if (id == BaseMessageDialog.DialogIdentifier.DialogId.DIALOG_ID_PERMISSIONS_EXPLANATION) {
            presenter?.requestRecordPermissions()
        } else if (id == BaseMessageDialog.DialogIdentifier.DialogId.DIALOG_ID_PERMISSIONS_DENIED) {
            activity?.let { AppUtils.openAppSettings(it) }
        }
    }

    /**
     * Goes through the same path as a real tap, including the permission check.
     */
    fun triggerMicClick() {
        buttonHandler.onClick(requireViewPresenter().getBinding().micButton)
    }

    /**
     * Keeps the current timer text while recording or paused and otherwise resets it. For example,
     * an idle recorder shows "00:00:00" whatever was displayed before.
     */
    fun updateRecordingTime() {
        val manager = RecorderManager.getInstance()
        buttonHandler.bindToManager(manager)

        var textValue: CharSequence = "00:00:00"

        if (manager.isRecording || manager.isPaused) {
            textValue = requireViewPresenter().getBinding().timerText.text
        }

        requireViewPresenter().getBinding().timerText.text = textValue
    }

    /**
     * The options menu must be enabled here for onPrepareOptionsMenu and onOptionsItemSelected to
     * be called.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
        // The activity handles the stopped panel's requests; set before the view is created.
        setPlayerRequests((activity as? AudioRecActivity)?.recorderEvents)

        registerSettingsReceiver()

        if (savedInstanceState != null) {
            // -1, meaning no pending action, is used when the key is absent.
            triggeredAction = savedInstanceState.getInt(SAVED_TRIGGERED_ACTION, -1)

            val recording: Recording? = savedInstanceState.getParcelable<Recording>(SAVED_APPENDED_RECORDING)

            if (recording != null) {
                // Only the parcel's filePath is used. appendedRecording becomes the instance
                // RecordingsStore returns for that path, not the unparcelled copy.
                appendedRecording = RecordingsStore.getInstance().getRecording(recording.absolutePath)
            }
        }
    }

    /**
     * Both steps rely on registerSettingsReceiver having run; requireActivity throws if the
     * fragment is detached.
     */
    private fun unregisterSettingsReceiver() {
        settingsReceiver!!.clearListener()
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(settingsReceiver!!)
    }

    private fun registerSettingsReceiver() {
        settingsReceiver = SettingsReceiver()
        settingsReceiver!!.setListener(this)
        // The receiver gets only broadcasts whose action is exactly this string.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(settingsReceiver!!, IntentFilter("ACTION_SETTINGS_CHANGED"))
    }

    private fun refreshTimerView() {
        requireViewPresenter().getBinding().recordingCards.refresh()
    }

    /**
     * The cast fails when presenter is null, so every binding access here needs a created
     * presenter.
     */
    private fun requireViewPresenter(): RecorderFragmentPresenter {
        return presenter as RecorderFragmentPresenter
    }

    /**
     * Off unless the user enabled it.
     */
    private fun isKeepScreenOnEnabled(): Boolean {
        val key: String = getString(R.string.keep_screen_on_recording_key)
        return AppPreferences.getInstance().getBoolean(key, false)
    }

    /**
     * When the presenter is not created yet, only the field is set.
     */
    fun setPlayerRequests(callback: RecorderEventListener?) {
        playerRequests = callback

        presenter?.setPlayerRequests(callback)
    }

    companion object {
        const val SAVED_TRIGGERED_ACTION = "SAVED_TRIGGERED_ACTION"
        const val SAVED_APPENDED_RECORDING = "SAVED_APPENDED_RECORDING"
    }
}
