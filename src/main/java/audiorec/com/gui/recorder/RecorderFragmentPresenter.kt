/*
 * Runs the recorder screen. It inflates the screen's binding and forwards each lifecycle callback
 * to a RecorderPresenter that it builds in createView. It also walks the recording-permission flow
 * and reports the outcome to the PermissionFlowHost, which holds the pending action and any
 * recording to append. createView subscribes this class to RecorderManager and to local settings
 * and file broadcasts, and onViewDestroy removes those subscriptions and drops the binding, so
 * view work must fall between those two calls. File and settings events lead to
 * updateRemainingTextView, which computes the remaining-time text on a background thread, while
 * recording callbacks show or hide the file name view.
 */
package audiorec.com.gui.recorder

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.audio.AudioSettings
import recorder.callback.RecorderEventListener
import recorder.callback.PermissionFlowHost
import com.audioRec.R
import databinding.RecorderBinding
import app.dialogs.BaseMessageDialog
import app.dialogs.CallbackDialog
import app.dialogs.RenameRecordingDialog
import app.melvarex.FileEventListener
import app.melvarex.FileEventReceiver
import app.audio.files.RecordingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import preferences.AppPreferences
import app.drawer.FragmentPresenter
import listeners.RecorderListener
import app.recording3.Recording
import recordpath.PathProviderHolder
import receivers.SettingsReceiver
import app.ui.helpers.AppUtils
import java.io.File

/**
 * Controller for [RecorderFragment].
 */
class RecorderFragmentPresenter(fragment: RecorderFragment, context: Context, private val host: PermissionFlowHost) :
    FragmentPresenter<RecorderFragment>(fragment, context), FileEventListener, RecorderListener,
    SettingsReceiver.Listener {
    /**
     * Null until createView inflates the layout and again after onViewDestroy. getBinding() asserts non-null, so any view
     * callback that reaches it must run while this is set.
     */
    private var binding: RecorderBinding? = null
    /**
     * Created in createView. Every lifecycle method that delegates here, and
     * isRecordingCardsShown, throws if it is called before that point.
     */
    private lateinit var recordingCardsPresenter: RecorderPresenter
    /**
     * One receiver instance serves all four file actions registered in createView. It forwards
     * them to this class only after register(this).
     */
    private val fileEventReceiver = FileEventReceiver()
    /**
     * Calls onSettingsChanged only while its listener is set. The listener is set in createView
     * and cleared in onViewDestroy.
     */
    private val settingsReceiver = SettingsReceiver()
    /**
     * May be null. onPermissionsResult skips refreshRecordings when it is unset.
     */
    private var playerRequests: RecorderEventListener? = null
    /**
     * Throws NullPointerException if called before createView or after onViewDestroy.
     */
    fun getBinding(): RecorderBinding {
        return binding!!
    }

    /**
     * Returns `true` if application has all the permissions required for recording
     */
    fun hasAudioAndStoragePermissions(context: Context): Boolean {
        val hasAudio: Boolean
        // From Android 10 (Q) up, only RECORD_AUDIO counts. Below Q, WRITE_EXTERNAL_STORAGE is
        // also required, which matches how requestRecordPermissions decides what to ask for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasAudio = AppUtils.hasPermissions(context, Manifest.permission.RECORD_AUDIO)
        } else {
            hasAudio = AppUtils.hasPermissions(
                context,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            )
        }
        return hasAudio
    }

    fun isRecordingCardsShown(): Boolean {
        // Depends on recordingCardsPresenter, so calling this before createView throws
        // UninitializedPropertyAccessException.
        return recordingCardsPresenter.canGoBack()
    }

    /**
     * Calls when system permissions screen has returned results and we can update our GUI
     */
    fun onPermissionsResult(permissions: Array<String>, grantResults: IntArray) {
        // One denied entry makes fullPermissions false, but the loop keeps going, so a granted
        // storage entry still refreshes recordings. For example, [RECORD_AUDIO,
        // WRITE_EXTERNAL_STORAGE] with [DENIED, GRANTED] calls refreshRecordings and then
        // setPermissionDenied(true). Empty arrays leave fullPermissions true, so the pending
        // action runs. grantResults must be at least as long as permissions.
        var fullPermissions = true
        var i = 0
        val permissionsLength = permissions.size
        while (i < permissionsLength) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                fullPermissions = false
            } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE == permissions[i]) {
                if (playerRequests != null) playerRequests!!.refreshRecordings()
            }
            i++
        }

        // set the app in the correct state
        if (fullPermissions) {
            // Action 0 starts the recording, action 1 appends to the kept recording; the pending
            // action is cleared in every full-permission case.
            when (host.getPendingAction()) {
                0 -> host.toggleRecording()
                1 -> {
                    val appendedRecording = host.getAppendedRecording()
                    if (appendedRecording != null) {
                        host.continueRecording(appendedRecording)
                    }
                    // Clears the held recording even when it was null and nothing was continued.
                    host.clearAppendedRecording()
                }
            }
            host.clearPendingAction()
            return
        }

        // The pending action is left in place here; only the full-permission path clears it.
        host.setPermissionDenied(true)
    }

    /**
     * Shows system screen to ask for permissions
     */
    fun requestRecordPermissions() {
        // Asks only for the missing permissions, always with request code 2. On Q and above
        // hasStorage is fixed at true, so only audio can be requested. When both permissions are
        // already held, nothing is requested.
        val context = fragment.requireContext()
        val audio = AppUtils.hasPermissions(context, Manifest.permission.RECORD_AUDIO)
        val hasStorage: Boolean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasStorage = true
        } else {
            hasStorage =
                AppUtils.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (!audio && !hasStorage) {
            AppUtils.requestPermissions(
                fragment, 2,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            )
        } else if (!audio) {
            AppUtils.requestPermissions(
                fragment, 2,
                Manifest.permission.RECORD_AUDIO,
            )
        } else if (!hasStorage) {
            AppUtils.requestPermissions(
                fragment, 2,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            )
        }
    }

    /**
     * The host parameter hides the PermissionFlowHost property inside this method. Rationale for
     * storage is checked only below Q.
     */
    fun showPermissionRationale(host: Activity) {
        val audio =
            ActivityCompat.shouldShowRequestPermissionRationale(host, Manifest.permission.RECORD_AUDIO)
        var storage = false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            storage = ActivityCompat.shouldShowRequestPermissionRationale(
                host,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            )
        }

        //Next time ask for permissions (was denied)
        if (audio || storage) {
            val message: String
            // When both rationales apply, the storage explanation is the one shown.
            if (storage) message = context.getString(R.string.write_storage_perm_explain)
            else message = context.getString(R.string.record_audio_perm_explain)
            val permissionDialog =
                CallbackDialog.newInstance(BaseMessageDialog.DialogIdentifier.DialogId.DIALOG_ID_PERMISSIONS_EXPLANATION)
            permissionDialog.setMessageText(message)
            // Shown as the fragment's child: the dialog reports to its parent fragment.
            permissionDialog.show(fragment.childFragmentManager, "permissions explanation")
        } else {
            //Ask for permissions first time (as if permissions were never asked)
            requestRecordPermissions()
        }
    }

    /**
     * This only updates this class. The cards presenter keeps whatever value createView passed it.
     */
    fun setPlayerRequests(callback: RecorderEventListener?) {
        playerRequests = callback
    }

    /**
     * Displays rename dialog for the given recording.
     */
    fun showRenameDialog(file: Recording, isNewFile: Boolean) {
        // Does nothing when the fragment has no activity. The dialog goes on the activity's
        // fragment manager, not the fragment's child manager.
        val activity = fragment.activity
        if (activity != null) {
            try {
                val dialog = (RenameRecordingDialog.FACTORY.create(file, isNewFile))
                dialog.show(activity.supportFragmentManager, "rename_dialog")
            } catch (e: Exception) {
                // A failure from create or show is printed and swallowed, so the screen stays as
                // it was.
                e.printStackTrace()
            }
        }
    }

    /**
     * A settings change recomputes the remaining-time estimate.
     */
    override fun onSettingsChanged() {
        updateRemainingTextView()
    }

    override fun onRecordingStarted() {
    }

    /**
     * The dialog needs the path to resolve in RecordingsStore. A path it does not know skips the
     * dialog but still updates the remaining text.
     */
    override fun onFileAdded(fileFullPath: String) {
        val store = RecordingsStore.getInstance()
        val recording = store.getRecording(fileFullPath)
        // A detached fragment returns here before the remaining-time update as well.
        val context = fragment.context ?: return

        // if need to "Ask for filename after recording", display rename dialog.
        if ((recording != null) &&
            AppPreferences.getInstance().getBoolean(context.getString(R.string.ask_for_filename_key), false) &&
            fragment.isAdded && fragment.isResumed
        ) {
            // A file added while the screen is not resumed gets no rename prompt.
            showRenameDialog(recording, true)
        }
        this.updateRemainingTextView()
    }

    /**
     * A modification leaves the remaining-time text as it is.
     */
    override fun onFileModified(fileFullPath: String) {
    }

    override fun onFilesRemoved(filesFullPaths: MutableList<String>) {
        this.updateRemainingTextView()
    }

    override fun onRecordingResumed() {
    }

    override fun onFilesLoaded() {
        this.updateRemainingTextView()
    }

    override fun onFilesFolderChanged(newFolder: String?, oldFolder: String?) {
        this.updateRemainingTextView()
    }

    override fun onFileRenamed(oldFileName: String?, newFileName: String?) {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Forwards after the base class has handled the call.
        recordingCardsPresenter.onViewCreated(view, savedInstanceState)
    }

    override fun onActivityCreated(view: View, savedInstanceState: Bundle?) {
        super.onActivityCreated(view, savedInstanceState)
        recordingCardsPresenter.onActivityCreated(view, savedInstanceState)
        this.updateRemainingTextView()
    }

    override fun createView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Each registration here is undone in onViewDestroy, so a view built again without
        // onCreate (a page the pager detached and attaches again) is followed again.
        RecorderManager.getInstance().addObserver(this)
        settingsReceiver.setListener(this)
        // Only broadcasts with this exact action string reach settingsReceiver.
        LocalBroadcastManager.getInstance(fragment.requireContext())
            .registerReceiver(settingsReceiver, IntentFilter("ACTION_SETTINGS_CHANGED"))
        fileEventReceiver.register(this)
        val broadcastManager = LocalBroadcastManager.getInstance(fragment.requireContext())
        // The same receiver takes four filters, and the one unregisterReceiver call in
        // onViewDestroy removes all of them.
        broadcastManager.registerReceiver(fileEventReceiver, IntentFilter("ACTION_FILE_ADDED"))
        broadcastManager.registerReceiver(fileEventReceiver, IntentFilter("ACTION_FILES_REMOVED"))
        broadcastManager.registerReceiver(fileEventReceiver, IntentFilter("ACTION_FILE_RENAMED"))
        broadcastManager.registerReceiver(fileEventReceiver, IntentFilter("ACTION_FILE_MODIFIED"))
        // Must come before the RecorderPresenter is built, because getBinding() asserts a non-null
        // binding.
        binding = RecorderBinding.inflate(inflater, container, false)
        recordingCardsPresenter = RecorderPresenter(
            fragment, this,
            context, getBinding(),
        )
        // A new cards presenter is built for each view, so its onCreate runs on every createView.
        recordingCardsPresenter.onCreate(savedInstanceState)
        // Only the callback set before this point reaches the cards presenter. Later calls to
        // setPlayerRequests update this class alone.
        recordingCardsPresenter.setListener(playerRequests)
        val fragmentView = getBinding().root
        // Called directly, so the cards presenter's onActivityCreated and a remaining-time update
        // run each time a view is built.
        onActivityCreated(fragmentView, savedInstanceState)
        return getBinding().root
    }

    override fun onViewDestroy() {
        // The cards presenter is torn down first, while the binding is still set.
        recordingCardsPresenter.onViewDestroy()
        RecorderManager.getInstance().removeObserver(this)
        fileEventReceiver.unregister()
        settingsReceiver.clearListener()
        // requireContext throws IllegalStateException if the fragment is already detached at this
        // point.
        LocalBroadcastManager.getInstance(fragment.requireContext()).unregisterReceiver(fileEventReceiver)
        LocalBroadcastManager.getInstance(fragment.requireContext()).unregisterReceiver(settingsReceiver)
        // A background update still running after this finds binding null and skips the view.
        binding = null
        super.onViewDestroy()
    }

    override fun onDestroy() {
        // These lifecycle forwards call the cards presenter before the base class. Each throws if
        // createView never ran.
        recordingCardsPresenter.onDestroy()
        super.onDestroy()
    }

    override fun onDetach() {
        recordingCardsPresenter.onDetach()
        super.onDetach()
    }

    override fun onStart() {
        recordingCardsPresenter.onStart()
        super.onStart()
    }

    override fun onPause() {
        recordingCardsPresenter.onPause()
        super.onPause()
    }

    override fun onStop() {
        recordingCardsPresenter.onStop()
        super.onStop()
    }

    override fun onSaveState(outState: Bundle?) {
        recordingCardsPresenter.onSaveState(outState)
        super.onSaveState(outState)
    }

    override fun showFileName(isPlayback: Boolean) {
        getBinding().fileNameView.visibility = View.VISIBLE

        // A blank name makes the view visible but leaves whatever text it last showed.
        val currentFile = RecorderManager.getInstance().currentFileName
        if (!currentFile.isBlank()) {
            // Only the last path segment is shown, e.g. "/x/rec1.m4a" becomes "rec1.m4a".
            getBinding().fileNameView.text = File(currentFile).name
        }
    }

    override fun onRecordingStopped() {
        // Stopping and aborting hide the name the same way.
        getBinding().fileNameView.visibility = View.GONE
    }

    override fun onRecordingAborted() {
        getBinding().fileNameView.visibility = View.GONE
    }

    override fun hideFileName() {
        getBinding().fileNameView.visibility = View.GONE
    }

    private fun updateRemainingTextView() {
        // Does nothing while the fragment has no context.
        val ctx = fragment.context
        if (ctx != null) {
            // The GlobalScope coroutine is not tied to the view's lifecycle, which is why the
            // binding is read with safe calls below. It resolves the recording folder and the
            // estimate on the Default dispatcher, keeping that work off the main thread.
            GlobalScope.launch(Dispatchers.Default) {
                val dirPath =
                    PathProviderHolder.getInstance().getRecordingDir(ctx)
                        .getAbsolutePath()
                val remainingText = AudioSettings.formatEstimatedDuration(ctx, dirPath)
                // The view posts the text to the main thread; a destroyed view is skipped.
                binding?.totalRemainingDuration?.onRemainingTimeChanged(remainingText)
            }
        }
    }
}
