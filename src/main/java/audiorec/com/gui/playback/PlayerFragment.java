/*
 * Shows the recordings list with a bottom playback bar, seek bar, loop and shuffle toggles, a
 * storage-permission card, a per-item popup menu and a multi-select contextual action mode. File,
 * selection and folder broadcasts reach it through three receivers, which call back into
 * refreshList and updateActionMode. A PlaybackListener registered with PlaybackServiceHelper
 * drives the seek bar, the ProgressUpdater runnable and a window flag. Selection state lives on
 * the Recording objects held by RecordingsManager, and actionMode is set and cleared only by
 * ActionCallback. Receivers and the playback listener are registered in b and released in x, so
 * each registration needs its matching removal there.
 */
package audiorec.com.gui.playback;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import audiorec.com.audioreccommons.data.TrackingEvent;
import audiorec.com.audioreccommons.preferences.Preferences;
import audiorec.com.audioreccommons.receivers.RecordingsFolderReceiver;
import audiorec.com.audioreccommons.utils.SkipSettings;
import audiorec.com.audioreccommons.utils.Utils;
import audiorec.com.gui.bussinessLogic.data.AppendableRecording;
import audiorec.com.gui.bussinessLogic.data.Recording;
import audiorec.com.gui.bussinessLogic.data.ResumableRecording;
import audiorec.com.gui.bussinessLogic.listeners.PlayerListener;
import audiorec.com.gui.bussinessLogic.managers.PlayerManager;
import audiorec.com.gui.bussinessLogic.managers.RecorderManager;
import audiorec.com.gui.bussinessLogic.managers.RecordingsManager;
import audiorec.com.gui.bussinessLogic.managers.StorageSettings;
import audiorec.com.gui.dialogs.DeleteDialog;
import audiorec.com.gui.dialogs.DialogFactory;
import audiorec.com.gui.dialogs.MessageDialog;
import audiorec.com.gui.dialogs.RatingDialog;
import audiorec.com.gui.dialogs.RenameDialog;
import audiorec.com.gui.dialogs.SdCardWarningDialog;
import audiorec.com.gui.fileExplorer.ARFileExplorerActivity;
import audiorec.com.gui.main.AudioRecActivity;
import audiorec.com.gui.main.AudioRecApplication;
import audiorec.com.gui.main.BaseFragment;
import audiorec.com.gui.playback.trim.TrimActivity;
import audiorec.com.gui.receivers.FileSelectionReceiver;
import audiorec.com.gui.receivers.FilesChangedReceiver;
import audiorec.com.gui.services.PlaybackServiceHelper;
import audiorec.com.gui.utils.GuiUtils;
import audiorec.com.gui.utils.RatingConditions;
import audiorec.com.gui.utils.ShareHelper;
import audiorec.com.gui.utils.SpacingItemDecoration;
import audiorec.com.gui.views.PlayerSeekBarLayout;
import com.audioRec.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Vector;

public class PlayerFragment extends BaseFragment implements ItemClickListener {
	private RecyclerView recyclerView;
	private TextView recordingsFolderText;
	private RecordingsAdapter recordingsAdapter;
	private ViewGroup bottomLayout;
	private ViewGroup recordingPathLayout;
	private TextView recordingNameText;
	private CardView permissionsCard;
	private PlayerSeekBarLayout seekBarLayout;
	private SeekBar seekBar;
	/**
	 * One listener shared by the folder text, folder and alert images and the loop and shuffle
	 * toggles; ClickHandler tells them apart by view id.
	 */
	private View.OnClickListener clickListener;
	private PlaybackListener playbackListener;
	/**
	 * Runnable posted on the seek bar to refresh position and time text; it is created in
	 * initSeekBar and then posted or removed by the seek and playback listeners.
	 */
	private ProgressUpdater progressUpdater;
	private FilesChangedReceiver fileChangeReceiver;
	private FileSelectionReceiver fileSelectionReceiver;
	private RecordingsFolderReceiver folderChangeReceiver;
	private TextView noDataText;
	private ImageView loopImage;
	/**
	 * Non-null only while a selection action mode is shown; ActionCallback stores it when the mode
	 * is created and nulls it when the mode is destroyed.
	 */
	private ActionMode actionMode;
	/**
	 * Cached selected count, written by updateActionMode and selectAll and read by
	 * onPrepareActionMode for the title.
	 */
	private int selectedCount;
	/**
	 * Recording that the per-item popup menu acts on; set by onOptionsClick, saved under
	 * Audiorec_SelectedRecording and read back in initSeekBar.
	 */
	private Recording selectedRecording;
	private TextView nextButtonDescription;
	private TextView prevButtonDescription;
	private ImageView pathAlertImage;
	private ImageView folderImage;
	/**
	 * Set when storage access was refused as the sole permission of a request; the next run of v
	 * consumes it once to show the settings dialog.
	 */
	private boolean permissionDenied;
	private ImageView shuffleImage;
	/**
	 * Attached only when bottomLayout exists; it moves bottomLayout and keeps the list's bottom
	 * padding in step with it.
	 */
	private RecyclerView.OnScrollListener scrollListener = new ScrollListener(this);

	/**
	 * A tap either plays the recording or, while anything is selected, toggles its selection;
	 * onRecordingClick decides which.
	 */
	@Override
	public void onItemClick(View view, int position, Object item) {
		onRecordingClick(view, position, (Recording) item);
	}

	/**
	 * A long press always toggles selection, so it is how selection starts when nothing is
	 * selected yet.
	 */
	@Override
	public void onItemLongClick(View view, int position, Object item) {
		toggleSelection(view, position, (Recording) item);
	}

	@Override
	public void b(Bundle savedInstanceState) {
		super.b(savedInstanceState);
		e(true);
		// Receivers are registered here, before any view exists, so refreshList and the other
		// callbacks must cope with a missing adapter or views.
		initReceivers();
		this.playbackListener = new PlaybackListener(this);
		// PlaybackServiceHelper keeps this listener until x removes it, so every playback callback
		// after this point can reach the screen.
		PlaybackServiceHelper.getInstance().addListener(this.playbackListener);
		this.clickListener = new ClickHandler(this);
	}

	/**
	 * Each receiver gets this screen as its listener before it is registered, so a broadcast
	 * delivered right away already has a target. The one FilesChangedReceiver is registered four
	 * times, once per action, so added, changed, removed and refresh broadcasts all reach it.
	 * LocalBroadcastManager.unregisterReceiver drops every filter of a receiver, so the single
	 * call in x undoes all four.
	 */
	private void initReceivers() {
		this.fileSelectionReceiver = new FileSelectionReceiver();
		this.fileSelectionReceiver.setListener(this);
		this.fileChangeReceiver = new FilesChangedReceiver();
		this.fileChangeReceiver.setListener(this);
		this.folderChangeReceiver = new RecordingsFolderReceiver();
		this.folderChangeReceiver.setListener(this);

		// These are process-local broadcasts: only senders that use LocalBroadcastManager with the
		// same action strings reach these receivers.
		LocalBroadcastManager.getInstance(k().getApplicationContext()).registerReceiver(this.fileSelectionReceiver,
				new IntentFilter("action_file_selection"));
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(k().getApplicationContext());
		broadcastManager.registerReceiver(this.fileChangeReceiver, new IntentFilter("ACTION_FILE_ADDED"));
		broadcastManager.registerReceiver(this.fileChangeReceiver, new IntentFilter("ACTION_FILE_CHANGED"));
		broadcastManager.registerReceiver(this.fileChangeReceiver, new IntentFilter("ACTION_FILES_REMOVED"));
		broadcastManager.registerReceiver(this.fileChangeReceiver, new IntentFilter("ACTION_FILES_NEED_REFRESH"));
		broadcastManager.registerReceiver(this.folderChangeReceiver,
				new IntentFilter("ACTION_RECORDINGS_FOLDER_CHANGED"));
	}

	@Override
	public void d() {
		super.d();
		// Brings the contextual action mode in line with the selection count in RecordingsManager,
		// starting, retitling or finishing it.
		updateActionMode();
	}

	@Override
	public void x() {
		// seekBarLayout is only assigned when the view is built, so it can still be null here.
		if (this.seekBarLayout != null) {
			this.seekBarLayout.release();
		}
		// Each receiver is unregistered before its listener link is removed, so no broadcast is
		// delivered to a receiver that has lost its listener.
		LocalBroadcastManager.getInstance(k().getApplicationContext()).unregisterReceiver(this.fileChangeReceiver);
		this.fileChangeReceiver.removeListener();
		LocalBroadcastManager.getInstance(k().getApplicationContext()).unregisterReceiver(this.fileSelectionReceiver);
		this.fileSelectionReceiver.removeListener();
		LocalBroadcastManager.getInstance(k().getApplicationContext()).unregisterReceiver(this.folderChangeReceiver);
		this.folderChangeReceiver.removeListener();
		PlaybackServiceHelper.getInstance().removeListener(this.playbackListener);
		// The superclass call comes last, after every registration made in b and initReceivers has
		// been undone.
		super.x();
	}

	@Override
	public void v() {
		super.v();
		// Passing null skips the view lookups and only re-evaluates the SD path warning against
		// the current recordings folder.
		updateRecordingPath(null);
		// Refreshed on each run so the captions show the current SkipSettings seconds.
		updateSkipLabels();
		// Recordings are loaded only when none are cached, no load is running and
		// READ_EXTERNAL_STORAGE is granted (checkSelfPermission returns 0, PERMISSION_GRANTED).
		if ((RecordingsManager.getInstance().getRecordings() == null) && (!RecordingsManager.getInstance().isLoading())
				&& (ContextCompat.checkSelfPermission(k(), "android.permission.READ_EXTERNAL_STORAGE") == 0)) {
			RecordingsManager.getInstance().loadRecordings();
		}
		// The flag is cleared before the dialog is built, so the settings dialog appears once per
		// denial; on that run the permission card is not refreshed.
		if (this.permissionDenied) {
			this.permissionDenied = false;
			MessageDialog denyDialog = DialogFactory.create(MessageDialog.Listener.DialogId.DIALOG_ID_PERMISSIONS_DENIED);
			denyDialog.setMessage(a(R.string.user_denied_audio_perm));
			denyDialog.setPositiveButtonText(a(R.string.open_settings));
			denyDialog.a(this, 2);
			denyDialog.a(m(), "show warning dialog");
		} else {
			updatePermissionView();
		}
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// loopImage, shuffleImage, recordingNameText and bottomLayout are null-checked, so the
		// screen works whether or not the inflated layout contains them.
		View view = inflater.inflate(R.layout.player_fragment, container, false);
		this.recyclerView = ((RecyclerView) view.findViewById(R.id.recyclerView));
		this.recordingsFolderText = ((TextView) view.findViewById(R.id.recordingsFolderText));
		this.bottomLayout = ((ViewGroup) view.findViewById(R.id.bottomLayout));
		this.recordingPathLayout = ((ViewGroup) view.findViewById(R.id.recordingPathLayout));
		this.recordingNameText = ((TextView) view.findViewById(R.id.recording_name_text));
		this.permissionsCard = ((CardView) view.findViewById(R.id.files_permissions_card));
		this.noDataText = ((TextView) view.findViewById(R.id.no_data_textView));
		this.nextButtonDescription = ((TextView) view.findViewById(R.id.nextButtonDescription));
		this.prevButtonDescription = ((TextView) view.findViewById(R.id.prevButtonDescription));
		this.loopImage = ((ImageView) view.findViewById(R.id.playbackLoop_ImageView));
		if (this.loopImage != null) {
			this.loopImage.setOnClickListener(this.clickListener);
			// The toggle's selected state mirrors the stored loop preference, which ClickHandler
			// later inverts.
			this.loopImage
					.setSelected(Preferences.getInstance().getBoolean("PLAYBACK_LOOP_KEY", false));
		}
		this.shuffleImage = ((ImageView) view.findViewById(R.id.shuffle_ImageView));
		if (this.shuffleImage != null) {
			this.shuffleImage.setOnClickListener(this.clickListener);
			this.shuffleImage
					.setSelected(Preferences.getInstance().getBoolean("SHUFFLE_KEY", false));
		}
		// Shows the name of the recording PlayerManager already holds, so the bar is not blank
		// before the next playback callback.
		Recording lastInteractedFile = PlayerManager.getInstance().getCurrentRecording();
		if ((lastInteractedFile != null) && (this.recordingNameText != null)) {
			this.recordingNameText.setText(lastInteractedFile.getName());
		}
		return view;
	}

	@Override
	public void a(View view, Bundle savedInstanceState) {
		// Order matters here: updateRecordingPath needs the view to find the alert and folder
		// images, setupRecycler builds the adapter that refreshList needs, and initSeekBar
		// restores selectedRecording from the bundle.
		super.a(view, savedInstanceState);
		updateRecordingPath(view);
		setupRecycler();
		initSeekBar(view, savedInstanceState);
		setupGrantButton();
	}

	@Override
	public void e(Bundle savedInstanceState) {
		// A fresh bundle is used when none is supplied, so the values below are still written
		// before the superclass call.
		if (savedInstanceState == null) {
			savedInstanceState = new Bundle();
		}
		if (this.seekBarLayout != null) {
			// Saved as true when the seek bar layout is VISIBLE, so initSeekBar can show it again.
			savedInstanceState.putBoolean("Audiorec_PlayerSeekbarVisible", this.seekBarLayout.getVisibility() == 0);
		}
		savedInstanceState.putParcelable("Audiorec_SelectedRecording", this.selectedRecording);
		super.e(savedInstanceState);
	}

	@Override
	public void a(Menu menu) {
		// The sort item is shown only when READ_EXTERNAL_STORAGE is granted, and the recorder
		// options item is hidden when GuiUtils reports them unavailable; both lookups tolerate a
		// menu that lacks those items.
		if ((menu != null) && (k() != null)) {
			int permission = ContextCompat.checkSelfPermission(k(), "android.permission.READ_EXTERNAL_STORAGE");

			MenuItem recorderMenuItem = menu.findItem(R.id.recorder_options_menu_item);
			MenuItem sortMenuItem = menu.findItem(R.id.player_sort_menu_item);
			if ((recorderMenuItem != null) && (!GuiUtils.isRecorderOptionsAvailable())) {
				recorderMenuItem.setVisible(false);
			}
			if (sortMenuItem != null) {
				sortMenuItem.setVisible(permission == 0);
			}
		}
		super.a(menu);
	}

	@Override
	public boolean a(MenuItem item) {
		boolean handled = false;
		// Only the sort item is handled here; every other item falls to the superclass.
		switch (item.getItemId()) {
		case R.id.player_sort_menu_item:
			SortDialog dialog = new SortDialog();
			dialog.a(m(), "sort_dialog");
			handled = true;
		}
		if (!handled) {
			handled = super.a(item);
		}
		return handled;
	}

	/**
	 * Does nothing until setupRecycler has created the adapter, so file broadcasts that arrive
	 * before the view exists are ignored.
	 */
	public void refreshList() {
		if (this.recordingsAdapter != null) {
			updateEmptyView();
			this.recordingsAdapter.e();
		}
	}

	/**
	 * The empty text shows only when a list exists and is empty; a null list hides it. While
	 * RecordingsManager is still loading, the text reads loading rather than no data. Visibility
	 * values 0 and 8 are View.VISIBLE and View.GONE.
	 */
	public void updateEmptyView() {
		boolean showEmptyText = false;

		boolean isLoading = RecordingsManager.getInstance().isLoading();

		if ((RecordingsManager.getInstance().getRecordings() != null)
				&& (RecordingsManager.getInstance().getRecordings().size() == 0)) {
			showEmptyText = true;
		}
		if (showEmptyText) {
			this.noDataText.setText(isLoading ? a(R.string.loading) : a(R.string.no_data));
		}

		this.noDataText.setVisibility(showEmptyText ? 0 : 8);
	}

	public void onRecordingClick(View view, int position, Recording item) {
		// Once any recording is selected, taps grow or shrink the selection instead of playing,
		// until the count falls back to zero.
		if (RecordingsManager.getInstance().getSelectedCount() > 0) {
			toggleSelection(view, position, item);
		} else if (item != null) {
			playRecording(item);
		}
	}

	private void playRecording(Recording item) {
		String externalPlayerKey = a(R.string.external_player_key);
		boolean isExternalPlayerEnabled = Preferences.getInstance().getBoolean(externalPlayerKey, false);
		if (isExternalPlayerEnabled) {
			Intent intent = new Intent("android.intent.action.VIEW");

			intent.setDataAndType(item.getUri(j()), "audio/*");
			intent.addFlags(805306368);
			// If no activity can take the view intent, a toast is shown and the tapped
			// recording plays here instead.
			try {
				k().startActivity(intent);
			} catch (Exception e) {
				Log.e(getClass().getName(), e.getMessage(), e);
				Toast.makeText(k(), "External player not found!", Toast.LENGTH_LONG).show();

				if (this.bottomLayout != null) {
					this.bottomLayout.setVisibility(View.VISIBLE);
				}
				PlayerManager.getInstance().setRecording(item);
				PlayerManager.getInstance().play(true);
			}
		} else {
			if (this.bottomLayout != null) {
				this.bottomLayout.setVisibility(View.VISIBLE);
			}
			PlayerManager.getInstance().setRecording(item);
			PlayerManager.getInstance().play(true);
		}
	}

	/**
	 * With a view it first fills in the folder path and looks up the alert and folder images;
	 * calls with null reuse those images, so the call with a view must come first.
	 * recordingPathLayout is shown only when entry 1 of getExternalFilesDirs equals the recordings
	 * folder. For example, two entries with the folder equal to the second path show it; a single
	 * entry keeps it hidden.
	 */
	private void updateRecordingPath(View view) {
		if (view != null) {
			this.recordingsFolderText.setText(StorageSettings.getInstance().getRecordingsFolder().getAbsolutePath());
			this.recordingsFolderText.setOnClickListener(this.clickListener);
			this.pathAlertImage = ((ImageView) view.findViewById(R.id.recordingsPathAlertImage));
			this.folderImage = ((ImageView) view.findViewById(R.id.recordingsFolderImage));
		}
		// getExternalFilesDirs exists from API 19. Below that, or when it returns null, only the
		// alert image is hidden and the path layout keeps its current visibility.
		if ((Build.VERSION.SDK_INT < 19) || (k().getExternalFilesDirs(null) == null)) {
			this.pathAlertImage.setVisibility(8);
		} else {
			File[] list = k().getExternalFilesDirs(null);

			boolean isSDPathSelected = false;
			// Entry 1 can be null when that storage is not mounted, so both the length and the
			// entry are checked.
			if ((list.length > 1) && (list[1] != null)) {
				String sd2 = list[1].getAbsolutePath();
				String currentPath = StorageSettings.getInstance().getRecordingsFolder().getAbsolutePath();
				isSDPathSelected = sd2.equals(currentPath);
			}
			this.recordingPathLayout.setVisibility(isSDPathSelected ? 0 : 8);
			this.pathAlertImage.setOnClickListener(this.clickListener);
			this.folderImage.setOnClickListener(this.clickListener);
		}
	}

	/**
	 * Fills the stored skip lengths into the button captions, so a forward skip of 10 seconds is
	 * formatted into the plus_5_sec pattern as 10, whatever the resource name says.
	 */
	private void updateSkipLabels() {
		if (this.nextButtonDescription != null) {
			this.nextButtonDescription.setText(a(R.string.plus_5_sec,
					new Object[] { Integer.valueOf(SkipSettings.getForwardSkipSeconds()) }));
		}
		if (this.prevButtonDescription != null) {
			this.prevButtonDescription.setText(a(R.string.minus_5_sec,
					new Object[] { Integer.valueOf(SkipSettings.getBackwardSkipSeconds()) }));
		}
	}

	/**
	 * Restores the saved seek bar visibility and the popup's selected recording, then builds the
	 * ProgressUpdater around the current player, the time text and the seek bar. If PlayerManager
	 * is already playing, updates start after 100 ms, so the bar moves again without waiting for a
	 * playback callback.
	 */
	private void initSeekBar(View view, Bundle savedInstanceState) {
		this.seekBarLayout = ((PlayerSeekBarLayout) view.findViewById(R.id.player_seekbar));
		this.seekBar = ((SeekBar) view.findViewById(R.id.seekBar1));
		// SeekListener seeks when the user drags and pauses the progress runnable while the thumb
		// is held.
		this.seekBar.setOnSeekBarChangeListener(new SeekListener(this));
		if (savedInstanceState != null) {
			if (savedInstanceState.getBoolean("Audiorec_PlayerSeekbarVisible", false)) {
				this.seekBarLayout.setVisibility(0);
			}
			// Reads back what the state-saving override writes under the same key, so
			// onMenuItemClick still has a target after the screen is recreated.
			this.selectedRecording = ((Recording) savedInstanceState
					.getParcelable("Audiorec_SelectedRecording"));
		}
		ProgressUpdater.Params holder = new ProgressUpdater.Params();
		// This player reference is replaced in onPlaybackStarted by PlayerManager's current player
		// each time playback starts.
		holder.player = PlayerManager.getInstance().getPlayer();
		holder.timeText = ((TextView) view.findViewById(R.id.recording_name_textView));
		holder.seekBar = this.seekBar;

		this.progressUpdater = new ProgressUpdater(holder);

		if (PlayerManager.getInstance().isPlaying()) {
			holder.seekBar.postDelayed(this.progressUpdater, 100L);
		}
	}

	/**
	 * Creates the adapter with this screen passed three times and adds equal spacing around rows.
	 * Once bottomLayout has been laid out, the list's bottom padding is set to its height so the
	 * last row can scroll clear of the bar. Then it chooses between the permission card and the
	 * list and fills the rows.
	 */
	private void setupRecycler() {
		this.recordingsAdapter = new RecordingsAdapter(this, this, this);
		this.recyclerView.setLayoutManager(new LinearLayoutManager(k()));
		this.recyclerView.setAdapter(this.recordingsAdapter);
		updateEmptyView();
		// The float from Utils.dpToPx is truncated by the int cast, so 10.5 becomes 10; the same
		// value is used for both offsets.
		int itemOffset = (int) Utils.dpToPx(5.0F, k());
		SpacingItemDecoration itemDecoration = new SpacingItemDecoration(itemOffset, itemOffset);
		this.recyclerView.a(itemDecoration);
		if (this.bottomLayout != null) {
			int widthSpec = View.MeasureSpec.makeMeasureSpec(-2, Integer.MIN_VALUE);
			this.bottomLayout.measure(0, widthSpec);
			// bottomLayout's height is known only after layout, so the padding is set from a
			// one-shot global layout listener that removes itself; below API 16 the older
			// removeGlobalOnLayoutListener name is used.
			this.bottomLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				            public void onGlobalLayout() {
								            PlayerFragment.this.recyclerView
								                    .setPadding(PlayerFragment.this.recyclerView.getPaddingLeft(),
								                            PlayerFragment.this.recyclerView.getPaddingTop(),
								                            PlayerFragment.this.recyclerView.getPaddingRight(),
								                            PlayerFragment.this.bottomLayout.getHeight());
								            if (Utils.isApiLevelAtLeast(16)) {
								                PlayerFragment.this.bottomLayout.getViewTreeObserver()
								                        .removeOnGlobalLayoutListener(this);
								            } else {
								                PlayerFragment.this.bottomLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
								            }
								        }
								    });

			// Added only when bottomLayout exists, because ScrollListener reads bottomLayout in
			// every callback.
			this.recyclerView.a(this.scrollListener);
		}

		updatePermissionView();

		refreshList();
	}

	/**
	 * The grant button requests storage access with request code 2, the same code the permission
	 * result handler checks and the denial dialog is tied to.
	 */
	private void setupGrantButton() {
		this.permissionsCard.findViewById(R.id.grant_access_button).setOnClickListener(new View.OnClickListener() {
			            public void onClick(View v) {
								            GuiUtils.requestStoragePermission(PlayerFragment.this, 2);
								        }
								    });
	}

	@Override
	public void a(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 2) {
			int i = 0;
			while (i < permissions.length) {
				if ((permissions[i].equals("android.permission.READ_EXTERNAL_STORAGE")) && (grantResults[i] == 0)) {
					RecordingsManager.getInstance().loadRecordings();
					updatePermissionView();
					this.recordingsAdapter.e();
					k().c();
				} else if ((permissions[i].equals("android.permission.READ_EXTERNAL_STORAGE"))
						&& (grantResults[i] == -1) && (permissions.length == 1)) {
					this.permissionDenied = true;
				}
				i++;
			}
		} else {
			super.a(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onFilesRemoved() {
		refreshList();

		if ((RecordingsManager.getInstance().getRecordings().size() == 0) && (this.actionMode != null)) {
			this.actionMode.finish();
		} else {
			updateActionMode();
		}
	}

	/**
	 * Added, changed and refresh-needed broadcasts all just rebuild the rows and the empty text.
	 */
	@Override
	public void onFileAdded() {
		refreshList();
	}

	@Override
	public void onFileChanged() {
		refreshList();
	}

	@Override
	public void onFilesRefreshNeeded() {
		refreshList();
	}

	@Override
	public void onSelectionChanged(Recording item) {
		this.recordingsAdapter.e();
		updateActionMode();
	}

	/**
	 * Seeks as the user drags and removes the ProgressUpdater during the drag, so the runnable
	 * does not move the thumb under the finger. After release it is reposted only if playback is
	 * running.
	 */
	private static class SeekListener implements SeekBar.OnSeekBarChangeListener {
		WeakReference<PlayerFragment> fragmentRef;
		final PlayerFragment fragment;

		public SeekListener(PlayerFragment playerFragment) {
			this.fragmentRef = new WeakReference<PlayerFragment>(playerFragment);
			this.fragment = ((PlayerFragment) this.fragmentRef.get());
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Changes with fromUser false come from code setting the bar and are ignored, so they
			// never trigger a seek.
			if (fromUser) {
				PlayerManager.getInstance().seekTo(progress);
				// The time label follows the thumb at once, using the same value passed to seekTo
				// with no scaling.
				this.fragment.progressUpdater.getParams().timeText
						.setText(Utils.formatDuration((long) (progress * 1)));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			this.fragment.seekBar.removeCallbacks(this.fragment.progressUpdater);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (PlayerManager.getInstance().isPlaying()) {
				this.fragment.seekBar.postDelayed(this.fragment.progressUpdater, 100L);
			}
		}
	}

	@Override
	public void onOptionsClick(View view, Recording item) {
		this.selectedRecording = item;

		boolean showRestricedOptions = (this.selectedRecording instanceof ResumableRecording)
				|| (this.selectedRecording instanceof AppendableRecording);
		if (showRestricedOptions) {
			GuiUtils.showPopupMenu(k(), R.menu.recording_selection, view, this, new int[] { R.id.item_select_all_acb });
		} else {
			GuiUtils.showPopupMenu(k(), R.menu.recording_selection, view, this, new int[] { R.id.item_select_all_acb,
					R.id.item_continue_recording });
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.item_trim_acb:
			PlayerManager.getInstance().stop();
			Intent trimIntent = new Intent(k(), TrimActivity.class);
			trimIntent.putExtra("file_path", this.selectedRecording);
			trimIntent.putExtra("file_path_string", this.selectedRecording.getFile().getAbsolutePath());
			trimIntent.putExtra("source_screen", "PlayerFragment - din meniu contextual");
			a(trimIntent);
			break;
		case R.id.item_rename_acb:
			RenameDialog.newInstance(this.selectedRecording).a(k().e(), "rename_dialog");
			break;
		case R.id.item_delete_acb:
			DeleteDialog.newInstance(new Recording[] { this.selectedRecording }).a(k().e(),
					"delete_dialog");
			break;
		case R.id.item_share_acb:
			new ShareHelper(k(), this.selectedRecording).share();
			break;
		case R.id.item_continue_recording:
			GuiUtils.continueRecording(this.selectedRecording, n());
			break;
		case R.id.item_set_as_ringtone_acb:
			GuiUtils.setAsRingtone(k(), this.selectedRecording);
		}
		return false;
	}

	@Override
	public void onRecordingsFolderChanged(String key, String value) {
		this.recordingsFolderText.setText(StorageSettings.getInstance().getRecordingsFolder().getAbsolutePath());

		RecordingsManager.getInstance().loadRecordings();
		refreshList();
	}

	/**
	 * Handles three cases. With a selection and an open mode, it sets the title and calls
	 * invalidate, which reruns onPrepareActionMode. With a selection and no mode, it starts one on
	 * the activity toolbar. With no selection, it finishes any open mode, and onDestroyActionMode
	 * then clears every selection.
	 */
	private void updateActionMode() {
		this.selectedCount = RecordingsManager.getInstance().getSelectedCount();
		if (this.selectedCount > 0) {
			if (this.actionMode != null) {
				// This bare count is replaced by the count/total title once invalidate reruns
				// onPrepareActionMode, so 3 becomes 3/10.
				this.actionMode.setTitle(this.selectedCount + "");
				this.actionMode.invalidate();
			} else {
				// the callback stores the started mode in onCreateActionMode
				((AudioRecActivity) k()).toolbar.startActionMode(new ActionCallback(this));
			}
		} else if (this.actionMode != null) {
			this.actionMode.finish();
		}
	}

	/**
	 * Runs the contextual action mode for the multi-selection. It publishes the mode into
	 * actionMode, picks visible actions from the selection size and clears every selection on
	 * destroy.
	 */
	private static class ActionCallback implements ActionMode.Callback {
		WeakReference<PlayerFragment> fragmentRef;
		final PlayerFragment fragment;

		public ActionCallback(PlayerFragment playerFragment) {
			this.fragmentRef = new WeakReference<PlayerFragment>(playerFragment);
			this.fragment = ((PlayerFragment) this.fragmentRef.get());
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean handled = true;
			int id = item.getItemId();
			if (id == R.id.item_delete_acb) {
				deleteSelected();
			} else if (id == R.id.item_rename_acb) {
				renameSelected();
			} else if (id == R.id.item_share_acb) {
				new ShareHelper(this.fragment.k(), RecordingsManager.getInstance().getSelectedRecording()).share();
			} else if (id == R.id.item_set_as_ringtone_acb) {
				GuiUtils.setAsRingtone(this.fragment.k(), RecordingsManager.getInstance().getSelectedRecording());
			} else if (id == R.id.item_select_all_acb) {
				selectAll(mode);
			} else if (id == R.id.item_continue_recording) {
				Recording selectedRecording = RecordingsManager.getInstance().getSelectedRecording();

				GuiUtils.continueRecording(selectedRecording, this.fragment.n());
				mode.finish();
			} else if (id == R.id.item_trim_acb) {
				PlayerManager.getInstance().stop();

				Intent trimIntent = new Intent(this.fragment.k(), TrimActivity.class);
				trimIntent.putExtra("file_path", RecordingsManager.getInstance().getSelectedRecording());
				trimIntent.putExtra("file_path_string",
						RecordingsManager.getInstance().getSelectedRecording().getFile().getAbsolutePath());
				trimIntent.putExtra("source_screen", "PlayerFragment - din contextual menu");
				this.fragment.a(trimIntent);
				mode.finish();
			} else {
				handled = false;
			}
			return handled;
		}

		private void deleteSelected() {
			DeleteDialog.newInstance(RecordingsManager.getInstance().getSelectedRecordings())
					.a(this.fragment.k().e(), "delete_dialog");
		}

		private void renameSelected() {
			RenameDialog.newInstance(RecordingsManager.getInstance().getSelectedRecording())
					.a(this.fragment.k().e(), "rename_dialog");
		}

		/**
		 * Marks every recording selected on the objects themselves, stores the full count and sets
		 * the title, so 12 recordings give 12/12. The ACTION_FILE_CHANGED intent matches a filter
		 * the files-changed receiver registered in initReceivers. invalidate reruns
		 * onPrepareActionMode, where selected equals total, which hides select-all.
		 */
		private void selectAll(ActionMode mode) {
			Vector<Recording> tempList = RecordingsManager.getInstance().getRecordings();

			for (Recording item : tempList) {
				if (!item.isSelected()) {
					item.setSelected(true);
				}
			}
			this.fragment.selectedCount = tempList.size();
			mode.setTitle(tempList.size() + "/" + tempList.size());
			Intent intent = new Intent("ACTION_FILE_CHANGED");
			LocalBroadcastManager.getInstance(AudioRecApplication.getInstance().getApplicationContext()).a(intent);

			this.fragment.actionMode.invalidate();
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Storing the mode here makes actionMode non-null, which updateActionMode uses to
			// choose between retitling and starting a new mode.
			this.fragment.actionMode = mode;
			mode.getMenuInflater().inflate(R.menu.recording_selection, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			this.fragment.actionMode = null;
			for (Recording file : RecordingsManager.getInstance().getRecordings()) {
				if (file.isSelected()) {
					file.setSelected(false);
				}
			}
			this.fragment.onFilesRefreshNeeded();
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			mode.setTitle(this.fragment.selectedCount + "/" + RecordingsManager.getInstance().getRecordings().size());

			int selectedItems = RecordingsManager.getInstance().getSelectedCount();
			int totalItems = RecordingsManager.getInstance().getRecordings().size();

			MenuItem trimMenuItem = menu.findItem(R.id.item_trim_acb);

			MenuItem renameMenuItem = menu.findItem(R.id.item_rename_acb);

			MenuItem deleteMenuItem = menu.findItem(R.id.item_delete_acb);

			MenuItem shareMenuItem = menu.findItem(R.id.item_share_acb);

			MenuItem continueRecordingMenuItem = menu.findItem(R.id.item_continue_recording);

			MenuItem setAsRingtoneMenuItem = menu.findItem(R.id.item_set_as_ringtone_acb);

			MenuItem selectAllMenuItem = menu.findItem(R.id.item_select_all_acb);

			Recording lastItem = RecordingsManager.getInstance().getSelectedRecording();

			boolean showRestricedOptions = (lastItem instanceof ResumableRecording)
					|| (lastItem instanceof AppendableRecording);
			if (selectedItems == 1) {
				if ((!showRestricedOptions) || (RecorderManager.getInstance().isRecording())
						|| (RecorderManager.getInstance().isPaused())) {

					trimMenuItem.setVisible(true);
					renameMenuItem.setVisible(true);
					deleteMenuItem.setVisible(true);
					shareMenuItem.setVisible(true);
					continueRecordingMenuItem.setVisible(false);
					setAsRingtoneMenuItem.setVisible(true);
					selectAllMenuItem.setVisible(true);
				} else {
					trimMenuItem.setVisible(true);
					renameMenuItem.setVisible(true);
					deleteMenuItem.setVisible(true);
					shareMenuItem.setVisible(true);
					continueRecordingMenuItem.setVisible(true);
					setAsRingtoneMenuItem.setVisible(true);
					selectAllMenuItem.setVisible(true);
				}
			} else if (selectedItems == totalItems) {
				trimMenuItem.setVisible(false);
				renameMenuItem.setVisible(false);
				deleteMenuItem.setVisible(true);
				shareMenuItem.setVisible(true);
				continueRecordingMenuItem.setVisible(false);
				setAsRingtoneMenuItem.setVisible(false);
				selectAllMenuItem.setVisible(false);
			} else {
				trimMenuItem.setVisible(false);
				renameMenuItem.setVisible(false);
				deleteMenuItem.setVisible(true);
				shareMenuItem.setVisible(true);
				continueRecordingMenuItem.setVisible(false);
				setAsRingtoneMenuItem.setVisible(false);
				selectAllMenuItem.setVisible(true);
			}
			return true;
		}
	}

	/**
	 * One listener for the header and playback toggle views, dispatched on view id. Tapping the
	 * folder text opens the file explorer unless the SD alert image is visible; in that case it
	 * shows the SD warning dialog, as tapping the alert image does. The folder icon always opens
	 * the explorer.
	 */
	private static class ClickHandler implements View.OnClickListener {
		WeakReference<PlayerFragment> fragmentRef;
		final PlayerFragment fragment;

		public ClickHandler(PlayerFragment playerFragment) {
			this.fragmentRef = new WeakReference<PlayerFragment>(playerFragment);
			this.fragment = ((PlayerFragment) this.fragmentRef.get());
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.recordingsPathAlertImage) {
				SdCardWarningDialog.newInstance().a(((AudioRecActivity) this.fragment.k()).e(),
						"warningDialogSd");
			} else if (v.getId() == R.id.recordingsFolderText) {
				if (this.fragment.pathAlertImage.getVisibility() == 0) {
					SdCardWarningDialog.newInstance().a(((AudioRecActivity) this.fragment.k()).e(),
							"warningDialogSd");
				} else {
					this.fragment.openFileExplorer();
				}

			} else if (v.getId() == R.id.recordingsFolderImage) {
				this.fragment.openFileExplorer();
			} else if (v.getId() == R.id.playbackLoop_ImageView) {
				// The new state is the inverse of the stored preference, not of the view's
				// selected state. Loop and shuffle are kept exclusive: turning loop on clears
				// SHUFFLE_KEY and the shuffle icon, and turning shuffle on clears the loop
				// preference, the player's looping and the loop icon. Turning either off changes
				// nothing else.
				boolean isLoopEnabled = !Preferences.getInstance().getBoolean("PLAYBACK_LOOP_KEY", false);

				v.setSelected(isLoopEnabled);

				if (isLoopEnabled) {
					Preferences.getInstance().putBoolean("SHUFFLE_KEY", false);
					this.fragment.shuffleImage.setSelected(false);
				}

				Preferences.getInstance().putBoolean("PLAYBACK_LOOP_KEY", isLoopEnabled);
				PlayerManager.getInstance().setLooping(isLoopEnabled);
				Toast.makeText(
						this.fragment.k(),
						isLoopEnabled ? R.string.playback_loop_enabled : R.string.playback_loop_disabled, 0)
						.show();

				// IS_USING_LOOP limits the tracking event to the first toggle ever, whether that
				// toggle enabled or disabled looping.
				if (!Preferences.getInstance().getBoolean("IS_USING_LOOP", false)) {
					Preferences.getInstance().putBoolean("IS_USING_LOOP", true);
					Utils.trackEvent(new TrackingEvent("feature", "loop"));
				}

			} else if (v.getId() == R.id.shuffle_ImageView) {
				boolean isShuffleEnabled = !Preferences.getInstance().getBoolean("SHUFFLE_KEY", false);

				v.setSelected(isShuffleEnabled);
				if (isShuffleEnabled) {
					Preferences.getInstance().putBoolean("PLAYBACK_LOOP_KEY", false);
					PlayerManager.getInstance().setLooping(false);
					this.fragment.loopImage.setSelected(false);
				}
				Preferences.getInstance().putBoolean("SHUFFLE_KEY", isShuffleEnabled);

				// IS_USING_SHUFFLE limits the shuffle tracking event to the first toggle in the
				// same way.
				if (!Preferences.getInstance().getBoolean("IS_USING_SHUFFLE", false)) {
					Preferences.getInstance().putBoolean("IS_USING_SHUFFLE", true);
					Utils.trackEvent(new TrackingEvent("feature", "shuffle"));
				}
			}
		}
	}

	/**
	 * Mirrors player state into the views. Start and resume show the seek bar, post the
	 * ProgressUpdater after 100 ms and slide the bottom bar back in. Pause, stop and both
	 * completion callbacks remove the runnable.
	 */
	private static class PlaybackListener implements PlayerListener {
		WeakReference<PlayerFragment> fragmentRef;
		final PlayerFragment fragment;

		public PlaybackListener(PlayerFragment playerFragment) {
			this.fragmentRef = new WeakReference<PlayerFragment>(playerFragment);
			this.fragment = ((PlayerFragment) this.fragmentRef.get());
		}

		@Override
		public void onPlaybackStarted() {
			if (this.fragment == null) {
				Log.e("PlayerFragment", "player fragment weakInstance is null", new NullPointerException());
			} else {
				this.fragment.seekBarLayout.setVisibility(0);

				this.fragment.seekBarLayout.refresh();

				this.fragment.progressUpdater.getParams().player = PlayerManager.getInstance().getPlayer();


				// Removing before posting leaves one pending ProgressUpdater, so repeated start
				// callbacks do not stack runnables.
				this.fragment.seekBar.removeCallbacks(this.fragment.progressUpdater);
				this.fragment.seekBar.postDelayed(this.fragment.progressUpdater, 100L);

				Recording lastPlayedFile = PlayerManager.getInstance().getCurrentRecording();

				if ((lastPlayedFile != null) && (this.fragment.recordingNameText != null)) {
					this.fragment.recordingNameText.setText(lastPlayedFile.getName());
				}

				this.fragment.recordingsAdapter.e();

				restoreBottomLayout();

				// The window flag is added only when the keep_screen_on_playing_key preference is
				// set; stop and completion clear it again.
				if (this.fragment.isKeepScreenOnEnabled()) {
					try {
						this.fragment.k().getWindow().addFlags(128);
					} catch (Exception e) {
						Log.e("PlayerFragment", e.getMessage(), e);
					}
				}
			}
		}

		@Override
		public void onPlaybackResumed() {
			this.fragment.recordingsAdapter.e();
			this.fragment.seekBarLayout.setVisibility(0);
			this.fragment.seekBar.postDelayed(this.fragment.progressUpdater, 100L);
			restoreBottomLayout();
		}

		/**
		 * When scrolling has moved the bar, it animates back to translation 0. After the
		 * animation's duration, a posted runnable restores the list's bottom padding to the bar's
		 * height, so the padding changes once the bar is back in place.
		 */
		private void restoreBottomLayout() {
			if ((this.fragment.bottomLayout != null) && (this.fragment.bottomLayout.getTranslationY() != 0.0F)) {
				ViewPropertyAnimator animator = this.fragment.bottomLayout.animate()
						.translationY(0.0F);
				animator.setInterpolator(new AccelerateInterpolator(1.0F)).start();
				Runnable run = new Runnable() {
					public void run() {
						            PlayerFragment.PlaybackListener.this.fragment.recyclerView
						                    .setPadding(
						                            fragment.recyclerView.getPaddingLeft(),
						                            fragment.recyclerView.getPaddingTop(),
						                            fragment.recyclerView.getPaddingRight(),
						                            fragment.bottomLayout.getHeight());
						        }
						    };
				this.fragment.bottomLayout.postDelayed(run, animator.getDuration());
			}
		}

		@Override
		public void onPlaybackStopped() {
			this.fragment.recordingsAdapter.e();
			this.fragment.seekBar.removeCallbacks(this.fragment.progressUpdater);
			// The rating prompt and the window flag clearing run only when isInBackground is
			// false.
			if (!this.fragment.isInBackground) {
				if (!Preferences.getInstance().getBoolean("AudioRec_UserHasRated2", false)) {
					// If the user has not rated yet, the first prompt shows when none was shown
					// and nothing was postponed. Otherwise the rate-us variant shows when the
					// second or the postponed prompt is due. At most one dialog shows per stop.
					if (!RatingConditions.isInitialized()) {
						RatingConditions.initialize();
					}
					if ((RatingConditions.isInitialized()) && (!RatingConditions.hasShownFirstPrompt())
							&& (!RatingConditions.hasPostponed())) {
						this.fragment.showRatingDialog(false);
					} else if ((RatingConditions.hasShownFirstPrompt()) && (RatingConditions.isSecondPromptDue())) {
						this.fragment.showRatingDialog(true);
					} else if ((RatingConditions.hasPostponed()) && (RatingConditions.isPostponedPromptDue())) {
						this.fragment.showRatingDialog(true);
					}
				}

				try {
					this.fragment.k().getWindow().clearFlags(128);
				} catch (Exception e) {
					Log.e("PlayerFragment", e.getMessage(), e);
				}
			}
		}

		@Override
		public void onPlaybackCompleted() {
			this.fragment.recordingsAdapter.e();
			this.fragment.seekBar.removeCallbacks(this.fragment.progressUpdater);
			// The bar and time text are pinned to the maximum, so a max of 65000 shows
			// formatDuration(65000) rather than the last polled position.
			this.fragment.seekBar.setProgress(this.fragment.seekBar.getMax());
			this.fragment.progressUpdater.getParams().timeText
					.setText(Utils.formatDuration((long) (this.fragment.seekBar.getMax() * 1)));
			try {
				this.fragment.k().getWindow().clearFlags(128);
			} catch (Exception e) {
				Log.e("PlayerFragment", e.getMessage(), e);
			}
		}

		@Override
		public void onTrackCompleted() {
			// Pins the bar and time text to the end as onPlaybackCompleted does, but leaves the
			// window flag as it is.
			this.fragment.recordingsAdapter.e();
			this.fragment.seekBar.removeCallbacks(this.fragment.progressUpdater);
			this.fragment.seekBar.setProgress(this.fragment.seekBar.getMax());
			this.fragment.progressUpdater.getParams().timeText
					.setText(Utils.formatDuration((long) (this.fragment.seekBar.getMax() * 1)));
		}

		@Override
		public void onPlaybackPaused() {
			this.fragment.recordingsAdapter.e();
			this.fragment.seekBar.removeCallbacks(this.fragment.progressUpdater);
		}
	}

	// Slides the bottom player layout out of view while the list is scrolled and snaps it back when scrolling stops.
	private static class ScrollListener extends RecyclerView.OnScrollListener {
		/**
		 * Only a weak reference is kept, and each callback checks it before use.
		 */
		private WeakReference<PlayerFragment> fragmentRef;

		public ScrollListener(PlayerFragment playerFragment) {
			this.fragmentRef = new WeakReference<PlayerFragment>(playerFragment);
		}

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
			if ((this.fragmentRef == null) || (this.fragmentRef.get() == null)) {
				Log.e("PlayerFragment", "player weakInstance is null!!!!", new NullPointerException());
			} else {
				final PlayerFragment fragment = (PlayerFragment) this.fragmentRef.get();

				if ((newState == 0) && (fragment.bottomLayout.getTranslationY() != 0.0F)) {
					float startDiff = Math.abs(fragment.bottomLayout.getTranslationY() - 0.0F);
					float endDiff = Math.abs(fragment.bottomLayout.getTranslationY() - fragment.bottomLayout.getHeight());
					// A tie, with the translation exactly half the height, takes the restore
					// branch because min then equals startDiff.
					if (Math.min(endDiff, startDiff) == startDiff) {
						ViewPropertyAnimator animator = fragment.bottomLayout.animate()
								.translationY(0.0F);
						animator.setInterpolator(new AccelerateInterpolator(1.0F)).start();
						Runnable run = new Runnable() {
							public void run() {
								fragment.recyclerView.setPadding(
										fragment.recyclerView.getPaddingLeft(),
										fragment.recyclerView.getPaddingTop(),
										fragment.recyclerView.getPaddingRight(),
										fragment.bottomLayout.getHeight());
							}
						};
						fragment.bottomLayout.postDelayed(run, animator.getDuration());
					} else {
						fragment.recyclerView.setPadding(fragment.recyclerView.getPaddingLeft(),
								fragment.recyclerView.getPaddingTop(), fragment.recyclerView.getPaddingRight(), 0);
						fragment.bottomLayout.animate()
								.translationY(fragment.bottomLayout.getHeight())
								.setInterpolator(new DecelerateInterpolator(1.0F)).start();
					}
				}
			}
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
			// While playing the bar stays put, and a zero vertical move needs no work.
			if ((dy == 0) || (PlayerManager.getInstance().isPlaying()))
				return;
			if ((this.fragmentRef == null) || (this.fragmentRef.get() == null)) {
				Log.e("PlayerFragment", "player weakInstance is null!!!!", new NullPointerException());
			} else {
				PlayerFragment fragment = (PlayerFragment) this.fragmentRef.get();

				float maxTranslation = fragment.bottomLayout.getHeight();

				// Before hiding a fully shown bar, remaining is taken as the adapter's a() minus
				// the layout manager's o() minus 1. If remaining times the first row's height is
				// below twice the bar height, the bar stays. For example, remaining 3 with 60 px
				// rows gives 180, under 2 × 120 = 240, so nothing moves.
				if ((fragment.recyclerView.getChildCount() > 0)
						&& (fragment.bottomLayout.getTranslationY() == 0.0F)) {
					int firstChildHeight = fragment.recyclerView.getChildAt(0).getHeight();
					LinearLayoutManager layoutManager = (LinearLayoutManager) fragment.recyclerView.getLayoutManager();
					int lastChild = layoutManager.o();
					int remaining = fragment.recyclerView.getAdapter().a()
							- lastChild - 1;
					if (remaining * firstChildHeight < fragment.bottomLayout.getHeight() * 2) {
						return;
					}
				}

				// Already fully out while scrolling further down, or fully in while scrolling up:
				// nothing to move.
				if (((fragment.bottomLayout.getTranslationY() >= maxTranslation) && (dy > 0))
						|| ((fragment.bottomLayout.getTranslationY() <= 0.0F) && (dy < 0)))
					return;
				float translation = fragment.bottomLayout.getTranslationY() + dy;
				if (translation > maxTranslation) {
					translation = maxTranslation;
				}
				if (translation < 0.0F) {
					translation = 0.0F;
				}
				fragment.bottomLayout.setTranslationY(translation);
				fragment.recyclerView.setPadding(fragment.recyclerView.getPaddingLeft(),
						fragment.recyclerView.getPaddingTop(), fragment.recyclerView.getPaddingRight(),
						(int) (maxTranslation - translation));
			}
		}
	}

	@Override
	public void onContinueRecording(Recording item) {
		if (item != null) {
			try {
				((AudioRecActivity) k()).showTab(0);
			} catch (Exception e) {
				Log.e("PlayerFragment", e.getMessage(), e);
			}
			RecorderManager.getInstance().continueRecording(item);
		}
	}

	/**
	 * Flips the flag on the Recording itself, where selection lives, so the updateActionMode call
	 * right after reads the new count from RecordingsManager.
	 */
	public void toggleSelection(View view, int position, Recording item) {
		item.setSelected(!item.isSelected());

		this.recordingsAdapter.e();
		updateActionMode();
	}

	private boolean isKeepScreenOnEnabled() {
		String preferenceKey = a(R.string.keep_screen_on_playing_key);
		return Preferences.getInstance().getBoolean(preferenceKey, false);
	}

	/**
	 * Opens the explorer at the current recordings folder with SET_RESULT_FOR_PARENT set to false.
	 */
	private void openFileExplorer() {
		Intent fileExplorerIntent = new Intent(k(), ARFileExplorerActivity.class);
		fileExplorerIntent.putExtra("SET_RESULT_FOR_PARENT", false);
		fileExplorerIntent.putExtra("StartPathKey", StorageSettings.getInstance().getRecordingsFolder().getAbsolutePath());
		a(fileExplorerIntent);
	}

	/**
	 * Exactly one of the permission card and the list is visible at a time, chosen by
	 * GuiUtils.hasStoragePermission.
	 */
	private void updatePermissionView() {
		boolean permissionGranted = GuiUtils.hasStoragePermission(k());
		if (permissionGranted) {
			this.permissionsCard.setVisibility(8);
			this.recyclerView.setVisibility(0);
		} else {
			this.permissionsCard.setVisibility(0);
			this.recyclerView.setVisibility(8);
		}
	}

	@Override
	public void onDialogButtonClick(DialogInterface dialog, int which, MessageDialog.Listener.DialogId dialogId) {
		if (dialogId == MessageDialog.Listener.DialogId.DIALOG_ID_PERMISSIONS_DENIED) {
			Intent appSettingsIntent;
			try {
				appSettingsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
				appSettingsIntent.setData(Uri.parse("package:" + j().getPackageName()));
				a(appSettingsIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onFragmentShown() {
	}

	@Override
	public void onFragmentHidden() {
	}

	/**
	 * With showRateUsView true, a bundle holding show_rate_us_view true is passed to g; stop uses
	 * this for the second and postponed prompts, and the first prompt gets no bundle.
	 */
	private void showRatingDialog(boolean showRateUsView) {
		RatingDialog rateDialogFragment = new RatingDialog();

		if (showRateUsView) {
			Bundle args = new Bundle();
			args.putBoolean("show_rate_us_view", true);
			rateDialogFragment.g(args);
		}

		rateDialogFragment.a(k().e(), "rating_dialog");
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
}
