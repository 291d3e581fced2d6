/*
 * Drives the player's recordings screen: it owns the list adapter, the selection tracker with its
 * action mode, the media browser connection with its playback controls, and the import controller.
 * Recordings flow from the permission manager into the adapter, then into MediaLibrary, and a
 * local broadcast tells the player service to re-read them. Media controller callbacks flow back
 * to update the title, the adapter's playing row and the bottom controls. Setup order matters:
 * onCreate builds the action mode callback, createView inflates the binding and builds the media
 * browser before wiring the list and selection, and onStart connects and loads the list.
 */
package app.velretor

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.widget.Toast
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.RecyclerView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Data
import app.audio.Analytics
import app.cloud.CloudProvider
import app.cloud.CloudProvidersApi
import app.dialogs.DeleteRecordingsDialog
import app.dialogs.RenameRecordingDialog
import app.drawer.FragmentPresenter
import app.media.MediaBrowserHelper
import app.playback.MediaLibrary
import app.recording.ui.RecordingActionListener
import app.recording.ui.RecordingActionsBottomSheet
import app.recording.ui.RingtoneSetter
import app.recording.ui.ShareRecordingJob
import app.recording3.Recording
import app.ui.binding.PlayerFragmentBinding
import app.ui.helpers.AppUtils
import audiorec.com.gui.playback.service.MusicService
import audiorec.com.gui.playback.trim.TrimActivity
import audiorec.com.gui.playback.ui.fragment.PlayerFragment
import audiorec.com.gui.views.CustomGridLayoutManager
import audiorec.com.gui.views.CustomLinearLayoutManager
import dialogs.CloudDialogFragment
import com.audioRec.R
import preferences.AppPreferences
import recordinglist.PermissionManager
import recordinglist.SelectionPredicate
import recordpath.PathProviderHolder

/**
 * Presenter for PlayerFragment that also receives actions chosen for a single recording through
 * onActionSelected.
 */
class PlayerPresenter(fragment: PlayerFragment, context: Context) :
    FragmentPresenter<PlayerFragment>(fragment,context),
    RecordingActionListener {

    /**
     * Handles imports and the import card; several of its calls here are made only on Android Q or
     * later.
     */
    private val importManager: VelreTorController
    /**
     * The same instance is handed to the import controller, the adapter and the empty-state
     * binder.
     */
    private val recordingsSource: RecordingsSource

    /**
     * Assigned in setupMediaBrowser, which createView calls; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mediaBrowserHelper: MediaBrowserHelper
    private lateinit var mediaControlsLayoutCallback: MediaPlaybackController
    private lateinit var mediaBrowserListener: MediaControllerCompat.Callback
    /**
     * Readable from outside the presenter, but only setupMediaBrowser assigns it.
     */
    lateinit var playbackControls: PlaybackControls
        private set
    private lateinit var recyclerViewScrollListener: RecyclerViewScrollListener
    /**
     * Non-null from createView until onDestroy; getBinding fails outside that window.
     */
    private var binding: PlayerFragmentBinding? = null
    /**
     * Assigned in createView, and refreshList uses it, so onStart must not run before createView.
     */
    private lateinit var noDataHandler: NoRecordingsViewBinder

    /**
     * A single instance, so the removal in onViewDestroy matches the registration in onCreate.
     */
    private val cloudListener = CloudProviderListener()

    private val recordingActionListener = object : RecordingViewHolder.RecordingClickListener {
        // A row tap opens the actions bottom sheet for that recording, with the fragment as its
        // target under request code 1.
        override fun onRecordingClicked(recording: Recording) {
            val bottomSheet = RecordingActionsBottomSheet()
            bottomSheet.setSelectedRecording(recording)
            bottomSheet.setTargetFragment(fragment, 1)
            val fragmentManager = fragment.requireFragmentManager()
            bottomSheet.show(fragmentManager,"action_bottom_sheet")
        }

        // Toggles playback: it pauses only when something is playing and its mediaId equals the
        // tapped recording's absolute path; a different recording, or nothing playing, starts the
        // tapped one.
        override fun onRecordingPlayClicked(recording: Recording) {
            // The transport controls may be null when not connected, in which case the pause call
            // does nothing.
            val playController = mediaBrowserHelper.transportControls
            if (playbackControls.isPlaying) {
                if (TextUtils.equals(recording.absolutePath, playbackControls.mediaId)) {
                    playController?.pause()
                } else {
                    playbackControls.play(recording, fragment.requireActivity())
                }
            } else {
                playbackControls.play(recording, fragment.requireActivity())
            }
        }
    }

    /**
     * Does nothing when the fragment has no activity or it is finishing or destroyed, so no dialog
     * is shown on a dead activity.
     */
    private fun showRenameDialog(recording: Recording) {
        val activity = fragment.activity
        if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
            val dialog = RenameRecordingDialog.FACTORY.create(recording, false)
            dialog.show(activity.supportFragmentManager, "rename_dialog")
        }
    }

    /**
     * Each action forwards to the presenter's own method and then clears the selection; this must
     * run in onCreate, before setupSelection registers an observer that uses actionModeCallback.
     */
    private fun setupActionMode() {
        val activity = fragment.requireActivity()
        actionModeCallback = SelectionActionModeCallback(activity)
        actionModeCallback.setListener(object : SelectionActionModeCallback.SelectionListener {
            override fun selectAll() {
                // Walks the adapter's current items and selects only those not yet selected, so
                // each new selection fires onItemStateChanged once.
                for (item in recordingsAdapter.items) {
                    if (!selectionTracker.isSelected(item)) {
                        selectionTracker.select(item)
                    }
                }
            }

            override fun clearSelection() {
                selectionTracker.clearSelection()
            }

            override fun renameRecording(recording: Recording) {
                showRenameDialog(recording)
                selectionTracker.clearSelection()
            }

            override fun setAsRingtone(recording: Recording) {
                this@PlayerPresenter.setAsRingtone(recording)
                selectionTracker.clearSelection()
            }

            override fun continueRecording(recording: Recording) {
                showContinueRecordingDialog(recording)
                selectionTracker.clearSelection()
            }

            override fun deleteRecordings(recordings: Iterator<Recording>) {
                this@PlayerPresenter.deleteRecordings(recordings)
                selectionTracker.clearSelection()
            }

            override fun shareRecordings(recordings: Iterator<Recording>) {
                this@PlayerPresenter.shareRecordings(recordings)
                selectionTracker.clearSelection()
            }

            override fun trimRecording(recording: Recording) {
                openTrimmer(recording)
                selectionTracker.clearSelection()
            }
        })
    }

    private lateinit var actionModeCallback: SelectionActionModeCallback

    private fun showContinueRecordingDialog(recording: Recording) {
        AppUtils.showAppendDialog(fragment.context,recording,fragment.childFragmentManager)
    }

    /**
     * The iterator is drained into a list first because the dialog takes a list; when the fragment
     * has no activity nothing happens and the iterator is left untouched.
     */
    private fun deleteRecordings(iterator: Iterator<Recording>) {
        fragment.activity?.let { activity->
            val recordings = ArrayList<Recording>()
            for (item in iterator) {
                recordings.add(item)
            }
            if (!activity.isFinishing && !activity.isDestroyed) {
                DeleteRecordingsDialog.newInstance(recordings).show(fragment.requireFragmentManager(), "delete_dialog")
            }
        }
    }

    /**
     * Throws NullPointerException if called before createView or after onDestroy.
     */
    private fun getBinding() : PlayerFragmentBinding{
        return binding!!
    }

    /**
     * Builds the controller callback, the browser helper, the playback controls and the
     * controls-layout callback in that order, since each later object takes the earlier ones;
     * createView registers the callback afterwards.
     */
    private fun setupMediaBrowser(binding: PlayerFragmentBinding) {
        mediaBrowserListener = object : MediaControllerCompat.Callback() {
            override fun onMetadataChanged(mediaMetadata: MediaMetadataCompat?) {
                // Null metadata clears the title and returns early, leaving the playback controls
                // and the adapter with the previous metadata.
                if (mediaMetadata == null) {
                    binding.recordingNameText?.setText("")
                    return
                }
                binding.recordingNameText?.setText(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                playbackControls.setMetadata(mediaMetadata)
                recordingsAdapter.updatePlaybackState(playbackControls.getPlaybackState(), mediaMetadata)
            }
            override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
                super.onPlaybackStateChanged(state)
                playbackControls.setPlaybackState(state)
                // Only STATE_PLAYING counts; paused, buffering, stopped or a null state all show
                // the controls as not playing.
                val isPlaying = state != null &&
                        state.state == PlaybackStateCompat.STATE_PLAYING
                if (isPlaying) {
                    // Brings the bottom controls back on screen when playback starts while they
                    // are offset.
                    animateControlsIn()
                }
                recordingsAdapter.updatePlaybackState(state, playbackControls.getMetadata())
                binding.playerControls.controlsLayout.setPlaying(isPlaying)
            }
        }
        mediaBrowserHelper = PlaybackBrowserHelper(binding,fragment.requireContext(), MusicService::class.java)
        playbackControls = PlaybackControls(mediaBrowserHelper)
        mediaControlsLayoutCallback = MediaPlaybackController(fragment.activity, mediaBrowserHelper, playbackControls)
    }

    val permissionManager: PermissionManager

    /**
     * After children load it asks the controller to prepare playback, and once the controller is
     * ready it hands itself to the seek bar, so the seek bar is linked only after a connection
     * exists.
     */
    class PlaybackBrowserHelper(private val binding: PlayerFragmentBinding,
                                context: Context,
                                musicService: Class<MusicService>) : MediaBrowserHelper(context, musicService) {
        override fun onChildrenLoaded(parentId: String, children: List<MediaBrowserCompat.MediaItem>) {
            super.onChildrenLoaded(parentId, children)
            mediaController.transportControls.prepare()
        }

        override fun onMediaControllerReady(mediaController: MediaControllerCompat) {
            super.onMediaControllerReady(mediaController)
            binding.playerSeekbar.seekBarLayout.setMediaBrowserHelper(this)
        }
    }

    /**
     * Assigned in init, after recordingsSource exists, because the adapter is built from it.
     */
    private var recordingsAdapter: RecordingsAdapter

    /**
     * Buttons on the cards shown inside the list all report here and are told apart by view id;
     * other ids are ignored.
     */
    private val optionClickListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.backupActionButton -> {
                val cloudDialogFragment = CloudDialogFragment()
                cloudDialogFragment.show(fragment.requireActivity().supportFragmentManager, "cloud_dialog_fragment")
            }
            R.id.doNotShowAgain -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    importManager.dismissImportCard()
                }
            }
            R.id.doNotShowBackupAgain -> {
                // The preference keeps the backup card hidden on later loads, and hideBackupCard
                // removes it from the current list.
                AppPreferences.getInstance().putBoolean("AudioRec_hideBackupCard", true)
                recordingsSource.hideBackupCard()
            }
            R.id.velreTorActionButton -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    importManager.checkAndImport(fragment)
                }
            }
        }
    }

    /**
     * Every file change and every permission refresh reloads the whole list rather than patching
     * single rows.
     */
    init {
        permissionManager = PermissionManager(4)
        permissionManager.listeners.add(object : PermissionManager.Listener {
            override fun onRefresh() {
                refreshList()
            }

            override fun onPermissionRefused() {
                onEmptyHandled()
            }

            override fun onPermissionRefusedForGood() {
                showPermissionDeniedState()
            }

            override fun onFileCreated(fileFullPath: String) {
                refreshList()
            }

            override fun onFileDeleted(fileFullPath: String) {
                refreshList()
            }

            override fun onFilesDeleted(filesFullPaths: List<String>) {
                refreshList()
            }

            override fun onFileRenamed(oldPath: String?, newPath: String?) {
                refreshList()
            }

            override fun onFileMoved(oldPath: String?, newPath: String?) {
                // A move first rewrites the header folder text from the path provider, then
                // reloads.
                getBinding().recordingsFolderText2.text = PathProviderHolder.getInstance().getRecordingDir(context).absolutePath
                refreshList()
            }
        })
        // Order matters: the source needs the permission manager, and both the import controller
        // and the adapter need the source.
        recordingsSource = RecordingsSource(context,permissionManager)
        importManager = VelreTorController(context,this,recordingsSource)
        recordingsAdapter = RecordingsAdapter(recordingsSource,recordingActionListener,optionClickListener)
    }

    fun filter(query: String) {
        recordingsAdapter.filter(query)
    }

    private fun onEmptyHandled(){

    }

    private fun showPermissionDeniedState() {
        noDataHandler.showPermissionDeniedState()
    }

    /**
     * Loop and shuffle exclude each other. The new value is the negated stored preference, not the
     * button state; e.g. stored false gives isOn true, which writes shuffle false, deselects the
     * shuffle button, stores loop true and pushes the settings to the transport controls.
     */
    private fun setupLoopButton() {
        getBinding().playbackLoopImageView?.isSelected = AppPreferences.getInstance().getBoolean("PLAYBACK_LOOP_KEY", false)
        getBinding().playbackLoopImageView?.setOnClickListener { button ->
            val isOn = !AppPreferences.getInstance().getBoolean("PLAYBACK_LOOP_KEY", false)
            button.isSelected = isOn
            if (isOn) {
                AppPreferences.getInstance().putBoolean("SHUFFLE_KEY", false)
                getBinding().shuffleImageView?.isSelected = false
            }
            AppPreferences.getInstance().putBoolean("PLAYBACK_LOOP_KEY", isOn)
            playbackControls.applyRepeatAndShuffleSettings(mediaBrowserHelper.transportControls)
            Toast.makeText(fragment.context, if (isOn) R.string.playback_loop_enabled else R.string.playback_loop_disabled, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Mirror of the loop button: turning shuffle on turns loop off; unlike the loop button it
     * shows no toast.
     */
    private fun setupShuffleButton() {
        getBinding().shuffleImageView?.isSelected = AppPreferences.getInstance().getBoolean("SHUFFLE_KEY", false)
        getBinding().shuffleImageView?.setOnClickListener { button ->
            val isOn = !AppPreferences.getInstance().getBoolean("SHUFFLE_KEY", false)
            button.isSelected = isOn
            if (isOn) {
                AppPreferences.getInstance().putBoolean("PLAYBACK_LOOP_KEY", false)
                playbackControls.applyRepeatAndShuffleSettings(mediaBrowserHelper.transportControls)
                getBinding().playbackLoopImageView?.isSelected = false
            }
            AppPreferences.getInstance().putBoolean("SHUFFLE_KEY", isOn)
            playbackControls.applyRepeatAndShuffleSettings(mediaBrowserHelper.transportControls)
        }
    }

    private lateinit var selectionTracker: SelectionTracker<Recording>

    /**
     * Undoes each step of onStart, so controls callbacks, seek bar tracking and file-change
     * notifications stop while the screen is stopped.
     */
    override fun onStop() {
        getBinding().playerControls.controlsLayout.setCallback(null)
        mediaBrowserHelper.disconnect()
        getBinding().playerSeekbar.seekBarLayout.stopTracking()
        permissionManager.unregister(fragment.requireContext())
        super.onStop()
    }

    /**
     * Routes by request code: the import controller's storage code goes to it on Android Q or
     * later only, every other code goes to the permission manager.
     */
    @SuppressLint("NewApi")
    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode == VelreTorController.RC_STORAGE_PERMISSION) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                importManager.onRequestPermissionsResult(grantResults)
            }
        } else {
            permissionManager.handlePermissionResult(requestCode, grantResults, fragment.requireActivity())
        }
    }

    /**
     * Skipped when the fragment has no context; any exception from RingtoneSetter counts as
     * failure, and either outcome is reported in a long toast.
     */
    fun setAsRingtone(recording: Recording) {
        fragment.context?.let { context ->
            val result = try {
                val fragmentManager = fragment.requireFragmentManager()
                RingtoneSetter(context, recording, fragmentManager,fragment).setAsRingtone()
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
            val info = if (result) {
                context.getString(R.string.ringtone_succedd)
            } else {
                context.getString(R.string.ringtone_failed)
            }
            Toast.makeText(context, info, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Called from createView; setupRecyclerView runs before setupSelection because the tracker is
     * built on the RecyclerView and adapter set up there.
     */
    override fun onActivityCreated(view: View, savedInstanceState: Bundle?) {
        super.onActivityCreated(view, savedInstanceState)
        setupLoopButton()
        setupShuffleButton()
        setupRecyclerView()
        setupSelection(savedInstanceState)
    }

    private fun setupSelection(savedInstanceState: Bundle?) {
        // Keys are the Recording objects themselves, stored as Parcelables, so a selection saved
        // in onSaveState can be restored here.
        selectionTracker = SelectionTracker.Builder<Recording>(
            "my-selection-id",
            getBinding().recyclerView,
            RecordingsAdapter.KeyProvider(recordingsAdapter),
            RecordingsAdapter.DetailsLookup(getBinding().recyclerView),
            StorageStrategy.createParcelableStorage(Recording::class.java))
            .build()
        // Lets the adapter draw each row's selected state from the tracker.
        recordingsAdapter.setSelectionPredicate( object : SelectionPredicate {

            override fun isSelected(recording: Recording): Boolean {
                return selectionTracker.isSelected(recording)
            }

        })
        // Each single-item change passes the whole current selection to the action mode callback.
        selectionTracker.addObserver(object : SelectionTracker.SelectionObserver<Recording>() {
            override fun onItemStateChanged(key: Recording, selected: Boolean) {
                super.onItemStateChanged(key, selected)
                actionModeCallback.updateSelection(selectionTracker.selection)
            }
        })
        // With a null bundle, as on a first launch, nothing is restored.
        selectionTracker.onRestoreInstanceState(savedInstanceState)
    }

    @SuppressLint("Range")
    private fun setupRecyclerView() {
        // The resource flag picks a two-column grid or a single-column list.
        val usePlayerListGrid = fragment.resources.getBoolean(R.bool.usePlayerListGrid)
        val generalLayoutManager = if (usePlayerListGrid) CustomGridLayoutManager(context, 2) else CustomLinearLayoutManager(context)
        getBinding().recyclerView.layoutManager = generalLayoutManager
        getBinding().recyclerView.adapter = recordingsAdapter
        recordingsSource.setupAdapter()
        // Spacing decoration is added only for the grid, using 8dp between columns and 16dp for
        // the outer sides and top.
        if (usePlayerListGrid) {
            val spacing = Analytics.dpToPx(8f, fragment.context).toInt()
            val headerMargin = Analytics.dpToPx(16f, fragment.context).toInt()
            val rightPadding = Analytics.dpToPx(16f, fragment.context).toInt()
            val leftPadding = Analytics.dpToPx(16f, fragment.context).toInt()
            getBinding().recyclerView.addItemDecoration(SpacingItemDecoration(spacing, rightPadding, leftPadding, headerMargin))
        }
        val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.AT_MOST)
        // When bottomLayout is absent, neither the padding listener nor the scroll listener is
        // installed.
        getBinding().bottomLayout?.let { bottomLayout ->
            bottomLayout.measure(0, widthMeasureSpec)
            // After the first layout the list's bottom padding is set to the controls' height so
            // the last rows can scroll clear of them; the listener removes itself so this runs
            // once.
            bottomLayout.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    getBinding().recyclerView
                        .setPadding(
                            getBinding().recyclerView.paddingLeft,
                            getBinding().recyclerView.paddingTop,
                            getBinding().recyclerView.getPaddingRight(),
                            bottomLayout.height
                        )
                    bottomLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
            recyclerViewScrollListener = RecyclerViewScrollListener(bottomLayout, this)
            getBinding().recyclerView.addOnScrollListener(recyclerViewScrollListener)
        }
    }

    /**
     * Acts only when the controls are offset; after the animation's duration it resets the list's
     * bottom padding to the controls' height.
     */
    private fun animateControlsIn() {
        val bottomLayout = getBinding().bottomLayout
        if (bottomLayout != null && bottomLayout.translationY != 0.0f) {
            val animation = bottomLayout
                .animate()
                .translationY(0.0f)
            animation.setInterpolator(AccelerateInterpolator(1.0f)).start()
            bottomLayout.postDelayed({
                val recyclerView = getBinding().recyclerView
                recyclerView
                    .setPadding(
                        recyclerView.getPaddingLeft(),
                        recyclerView.getPaddingTop(),
                        recyclerView.getPaddingRight(),
                        bottomLayout.height)
                    },
                animation.getDuration()
            )
        }
    }

    /**
     * For two columns: even adapter positions get the side margin on the left and the column gap
     * on the right, odd ones the reverse. With 8dp and 16dp, position 0 gets left 16dp and right
     * 8dp, position 1 left 8dp and right 16dp, and every cell gets the top margin.
     */
    class SpacingItemDecoration(
        private val spacing: Int,
        private val evenSideSpacing: Int,
        private val oddSideSpacing: Int,
        private val topSpacing: Int
    ) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // viewAdapterPosition can be NO_POSITION (-1); in Kotlin -1 % 2 is -1, so such a view
            // takes the odd branch.
            val position = (view.layoutParams as RecyclerView.LayoutParams).viewAdapterPosition
            if (position % 2 == 0) {
                outRect.right = spacing
                outRect.left = evenSideSpacing
            } else {
                outRect.left = spacing
                outRect.right = oddSideSpacing
            }
            outRect.top = topSpacing
        }
    }

    /**
     * Null URIs become null entries, and the set removes duplicates; e.g. three URIs where two are
     * equal yield two strings.
     */
    fun importUris(contentUris: Array<out Uri?>) {
        val uriStrings = ArrayList<String?>(contentUris.size)
        for (uri in contentUris) {
            uriStrings.add(uri?.toString())
        }
        val uniqueUris = uriStrings.toSet().toTypedArray()

        val dataBuilder = Data.Builder()
        // The work input carries the URI strings under Uris and the current recording directory
        // under ToFolder.
        val args = arrayOf(
            "Uris" to uniqueUris,
            "ToFolder" to PathProviderHolder.getInstance().getRecordingDir(fragment.requireContext()).absolutePath
        )
        // Data.Builder.put throws IllegalArgumentException for unsupported types; a String and a
        // String array are both accepted.
        for ((key, value) in args) {
            dataBuilder.put(key,value)
        }
        val input: Data = dataBuilder.build()
        importManager.enqueueImport(input, VelreTorController.ImportReason.VelreTor)
    }

    /**
     * Passes the folder pair to moveRecordings with the same reason as importUris.
     */
    fun importFilesFromPath(fromPath: String, toPath: String) {
        importManager.moveRecordings(fromPath, toPath, true, VelreTorController.ImportReason.VelreTor)
    }

    /**
     * Reloads the list on every start so changes made while stopped appear.
     */
    override fun onStart() {
        getBinding().playerControls.controlsLayout.setCallback(mediaControlsLayoutCallback)
        mediaBrowserHelper.connect()
        getBinding().playerSeekbar.seekBarLayout.startTracking()
        permissionManager.register(fragment.requireContext())
        refreshList()
        super.onStart()
    }

    /**
     * Runs before createView: it builds the action mode, registers the cloud listener on each
     * provider and restores the import controller's state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupActionMode()
        for (cloudProvider in CloudProvidersApi.getProviders()) {
            cloudProvider.addListener(cloudListener)
        }
        // Restore normal animator speed when the system animation scale is not 1
        val dur = Settings.Global.getFloat(fragment.requireContext().getContentResolver(),
            Settings.Global.ANIMATOR_DURATION_SCALE, 0f
        )
        if (dur != 1f) {
            try {
                val setDurationScale = ValueAnimator::class.java.getMethod("setDurationScale", Float::class.java)
                setDurationScale.invoke(null, 1f)
            } catch (e: Throwable) {
                Log.e(PlayerPresenter::class.java.name, e.message ?: "")
            }
        }
        importManager.restoreState(savedInstanceState)
    }

    /**
     * Stores the key that refreshList reads, so later reloads keep this order.
     */
    fun setSortOrder(value: Int) {
        AppPreferences.getInstance().putInt("player_fragment_sort_by_key", value)
        recordingsAdapter.setSortOrder(value)
        // Next and previous follow the new order, as after refreshList.
        MediaLibrary.load(recordingsAdapter.items.toTypedArray())
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("refresh_playlist"))
    }

    /**
     * Order: inflate the binding, set the header, build the empty-state binder, build the media
     * browser and register its callback, then wire buttons, list and selection.
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = PlayerFragmentBinding.inflate(inflater, container, false)
        // The header's folder: the one the list is read from.
        getBinding().recordingsFolderText2.text = PathProviderHolder.getInstance().getRecordingDir(context).absolutePath
        noDataHandler = NoRecordingsViewBinder(this,recordingsSource,getBinding())
        setupMediaBrowser(binding!!)
        mediaBrowserHelper.registerCallback(mediaBrowserListener)
        onActivityCreated(getBinding().root, savedInstanceState)
        return getBinding().root
    }

    /**
     * Pauses playback first, then passes both the recording object and its file path as extras.
     */
    fun openTrimmer(recording: Recording) {
        playbackControls.pausePlayback()
        val intent = Intent(fragment.activity, TrimActivity::class.java)
        intent.putExtra("file_path",recording)
        intent.putExtra("file_path_string", recording.file.absolutePath)
        fragment.activity?.let { activity -> activity.startActivity(intent) }
    }

    /**
     * Removes the cloud listener from each provider, the counterpart of the registration in
     * onCreate.
     */
    override fun onViewDestroy() {
        super.onViewDestroy()
        for (cloudProvider in CloudProvidersApi.getProviders()) {
            cloudProvider.removeListener(cloudListener)
        }
    }

    /**
     * Forwards cloud connection changes to the recordings source, regardless of which provider
     * changed.
     */
    inner class CloudProviderListener : app.cloud.CloudProviderListener {
        override fun onDisconnected(cloudProvider: CloudProvider) {
            recordingsSource.onCloudDisconnected()
        }

        override fun onConnected(cloudProvider: CloudProvider) {
            recordingsSource.onCloudConnected()
        }
    }

    /**
     * Reloads from the permission manager's recordings with the stored sort order, defaulting to
     * 2, then updates the empty-state views.
     */
    fun refreshList() {
        recordingsAdapter.updateData(permissionManager.getRecordings().asList(), AppPreferences.getInstance().getInt("player_fragment_sort_by_key", 2))
        // The player service plays from MediaLibrary, in list order; it re-reads it on refresh_playlist.
        MediaLibrary.load(recordingsAdapter.items.toTypedArray())
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("refresh_playlist"))
        noDataHandler.updateVisibility()
    }

    /**
     * Maps action codes: 0 share, 1 rename, 2 trim, 3 delete, 4 continue recording, 5 ringtone;
     * single recordings are wrapped so they reuse the multi-item methods, and other codes are
     * ignored.
     */
    override fun onActionSelected(selectedAction: Int, recording: Recording) {
        when (selectedAction) {
            0 -> shareRecordings(listOf(recording).iterator())
            2 -> openTrimmer(recording)
            1 -> showRenameDialog(recording)
            5 -> setAsRingtone(recording)
            3 -> deleteRecordings(listOf(recording).iterator())
            4 -> showContinueRecordingDialog(recording)
        }
    }

    /**
     * Without a context the iterator is not consumed and nothing is shared; otherwise each
     * recording's URI is collected before the share starts.
     */
    private fun shareRecordings(iterator: Iterator<Recording>) {
        val uris: ArrayList<Uri> = ArrayList()
        fragment.context?.let { context ->
            for (item in iterator) {
                uris.add(item.getUri(context))
            }
            ShareRecordingJob(fragment.requireActivity(), uris).share()
        }
    }

    /**
     * A null bundle skips saving both the selection and the import controller state.
     */
    override fun onSaveState(outState: Bundle?) {
        super.onSaveState(outState)
        outState?.let { state ->
            selectionTracker.onSaveInstanceState(state)
            importManager.saveState(state)
        }
    }

    /**
     * Unregisters the controller callback before clearing the binding; any getBinding call after
     * this throws.
     */
    override fun onDestroy() {
        mediaBrowserHelper.unregisterCallback(mediaBrowserListener)
        super.onDestroy()
        binding = null
    }
}
