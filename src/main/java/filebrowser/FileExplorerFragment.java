/*
 * Lets the user browse storage folders and choose one as the recordings directory. onCreate picks
 * a start path only when write-storage permission is held. bindViews then either calls loadFolder,
 * whose FolderLoader reports through FolderCallback to set currentFolder and fill the list, or
 * shows a permission card that leads to requestPermissionWithRationale. Buttons and list taps go
 * through NavigationListener back into loadFolder. The select menu item checks the folder and may
 * show MoveRecordingsDialog or call finishWithResult, which saves the preference, reloads
 * recordings, broadcasts the change and returns the paths to the host activity.
 */
package filebrowser;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dialogs.BaseMessageDialog;
import app.dialogs.CallbackDialog;
import app.dialogs.CancelDialog;
import app.dialogs.NewFolderDialog;
import app.audio.files.RecordingsStore;
import app.ui.helpers.AppUtils;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Vector;

import preferences.AppPreferences;
import app.recording3.Recording;
import recordpath.PathProviderHolder;
import app.audio.StorageUtils;

/**
 * Child dialogs shown through getChildFragmentManager hand their button results to onDialogResult
 * through the listener interface implemented here.
 */
public class FileExplorerFragment
    extends Fragment
    implements
    BaseMessageDialog.DialogResultListener {

    /**
     * A single NavigationListener, created in bindViews, handles the return, new-folder,
     * default-folder and SD card buttons and also list item taps.
     */
    protected NavigationListener
        clickListener;
    /**
     * Shows the path last passed to loadFolder, even before that load finishes;
     * onSaveInstanceState stores this text so a recreated fragment reopens it.
     */
    protected TextView pathView;
    /**
     * Created in bindViews only when write permission is held; loadFolder hands it to every new
     * FolderLoader.
     */
    private FolderCallback folderCallback;
    /**
     * Starting folder chosen in onCreate and not changed by navigation, so onOptionsItemSelected
     * compares against it to tell whether the selection differs from where browsing began; it
     * stays null when permission is missing.
     */
    private String currentPath;
    private ListView listView;
    /**
     * Set when the permission request is refused and cleared in onResume, which then shows the
     * denied dialog.
     */
    private boolean permissionDenied;
    private CardView permissionCard;
    /**
     * Folder of the most recent completed load, set by FolderCallback; null until the first load
     * returns a folder.
     */
    private FileItem currentFolder;

    /**
     * Reads the current recording directory first, then saves the selected folder under the
     * dirs_key preference, reloads the recordings store and sends a local broadcast carrying both
     * the new and the old path.
     */
    private void broadcastFolderChanged() {
        String oldFolderPath = PathProviderHolder.getInstance().getRecordingDir(
            getContext())
            .getAbsolutePath();
        String absolutePath = currentFolder
            .getFile()
            .getAbsolutePath();

        AppPreferences.getInstance().putString(getString(
            com.audioRec.R
                .string.dirs_key),
            absolutePath);

        RecordingsStore.getInstance().reloadRecordings(getActivity());

        //broadcast intent
        Intent intent = new Intent("ACTION_FILES_FOLDER_CHANGED");
        // LocalBroadcastManager delivers this only to receivers in the same process registered for
        // this action string.
        intent.putExtra("new_files_folder_path", absolutePath);
        intent.putExtra("old_files_folder_path", oldFolderPath);

        LocalBroadcastManager.getInstance(getContext())
            .sendBroadcast(intent);
    }

    private void onGrantAccessClicked(
        View view
                                     ) {

        requestPermissionWithRationale();
    }

    /**
     * Request code 3 is the value onRequestPermissionsResult checks to recognise the answer to
     * this request.
     */
    private void requestPermission() {
        AppUtils.requestPermissions(this, 3, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void requestPermissionWithRationale() {
        // The system asks for a rationale after an earlier refusal; then an explanation dialog is
        // shown first and its result in onDialogResult triggers requestPermission, otherwise the
        // request goes out directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String message = getString(
                com.audioRec.R
                    .string.write_storage_perm_explain);

            CallbackDialog nextDialog = CallbackDialog.newInstance(
                BaseMessageDialog.DialogIdentifier.DialogId.DIALOG_ID_PERMISSIONS_EXPLANATION);
            nextDialog.setMessageText(message);
            // Shown as this fragment's child: the dialog reports to its parent fragment.
            nextDialog.show(getChildFragmentManager(), "permissions explanation");

        } else {
            requestPermission();
        }
    }

    @Override
    public void onCreateOptionsMenu(
        Menu menu,
        MenuInflater menuInflater) {
        // Adds the menu holding select_menu_item, which onOptionsItemSelected handles;
        // setHasOptionsMenu in onCreate makes this callback run.
        menuInflater.inflate(com.audioRec.R.menu.file_explorer_menu, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState) {

        View rootView = inflater
            .inflate(com.audioRec.R.layout.file_explorer_fragment, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item
            .getItemId() == com.audioRec.R
            .id.select_menu_item) {
            try {

                // The /storage directory itself cannot be chosen; the path is compared ignoring
                // case, a toast explains, and the event is consumed while the browser stays open.
                if ("/storage".equalsIgnoreCase(currentFolder.file.getAbsolutePath())) {
                    //means dont allow root folders
                    Toast.makeText(getActivity(),
                        getString(com.audioRec.R
                            .string.cannot_selected_root_folder),
                        Toast.LENGTH_LONG)
                        .show();
                    return true;
                }

                // A folder that StorageUtils reports as not writable is refused the same way.
                if (!StorageUtils.isWritable(currentFolder.file)) {
                    Toast.makeText(getActivity(),
                        getString(com.audioRec.R
                            .string.folder_read_only),
                        Toast.LENGTH_LONG)
                        .show();
                    return true;
                }

                final Vector<Recording> existingRecordings = RecordingsStore
                    .getInstance()
                    .getRecordings();

                // User preference that enables the move-recordings prompt, true when never set.
                final boolean alertFiles = AppPreferences
                    .getInstance()
                    .getBoolean(getString(
                        com.audioRec.R
                            .string.show_move_recordings_dialog),
                        true);

                // Missing arguments, or arguments without SHOW_MOVE_FILES_DIALOG, allow the
                // prompt; only an explicit false suppresses it.
                Bundle args = getArguments();
                boolean showMoveFilesDialog = args == null || args
                    .getBoolean("SHOW_MOVE_FILES_DIALOG", true);

                // The move prompt appears only when the preference is on, the chosen folder
                // differs from the start path, the store holds at least one recording and the
                // arguments allow it. Example: starting in /sdcard/Rec and selecting /sdcard/Rec
                // skips the prompt and finishes with moveFiles false.
                if (alertFiles
                    && !TextUtils.equals(currentPath, currentFolder
                    .file
                    .getAbsolutePath())
                    && existingRecordings != null
                    && existingRecordings.size() > 0
                    && showMoveFilesDialog) {
                    MoveRecordingsDialog moveRecordingsDialog = new MoveRecordingsDialog();
                    moveRecordingsDialog.show(getChildFragmentManager(), "moving_files_dialog");
                } else {
                    finishWithResult(false);
                }

                return true;
            } catch (Exception e) {
                // Any exception from the steps above is logged, and the activity then finishes
                // without this fragment setting a result.
                Log.e("ArfileExplFragment",
                    e.getMessage(),
                    e);
            }

            getActivity()
                .finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults) {
        // 3 matches the request code used in requestPermission; other codes go to the superclass.
        if (requestCode == 3) {
            boolean allGranted = true;
            for (int index = 0; index < grantResults.length; index++) {
                // A single refused entry marks the whole request as refused.
                if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }

            }

            if (allGranted) {
                // Recreating the activity reruns onCreate and bindViews with the permission held,
                // so a start path is chosen and the first folder loads.
                getActivity()
                    .recreate();
            } else {
                // The dialog is deferred to onResume through this flag rather than shown here.
                permissionDenied = true;
            }
        } else {
            super.onRequestPermissionsResult(requestCode,
                permissions,
                grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (permissionDenied) {
            // Cleared before showing so that one refusal produces one dialog.
            permissionDenied = false;

            // Its positive button, labelled open settings, returns DIALOG_ID_PERMISSIONS_DENIED to
            // onDialogResult, which opens the app's system settings page.
            CancelDialog nextDialog = CancelDialog
                .newInstance(BaseMessageDialog.DialogIdentifier.DialogId.DIALOG_ID_PERMISSIONS_DENIED);
            nextDialog
                .setMessageText(getString(
                    com.audioRec.R
                        .string.user_denied_audio_perm));
            nextDialog
                .setPositiveButtonText(getString(
                    com.audioRec.R
                        .string.open_settings));
            nextDialog.show(getChildFragmentManager(), "show warning dialog");
        }
    }

    @Override
    public void onSaveInstanceState(
        Bundle outState) {

        if (outState == null) outState = new Bundle();
        // onCreate reads this same currentPathKey to restore the folder.
        outState.putString("currentPathKey", pathView.getText().toString());
        super.onSaveInstanceState(outState);
    }

    void finishWithResult(
        boolean moveFiles) {
        // Captures the previous recording directory before broadcastFolderChanged stores the new
        // one, then returns RESULT_OK with RESULT_PATH, OLD_RECS_PATH and the caller's MOVE_FILES
        // flag; the menu path passes false.
        String oldFolderPath = PathProviderHolder.getInstance()
            .getRecordingDir(getContext())
            .getAbsolutePath();

        broadcastFolderChanged();

        Activity parentActivity = getActivity();
        // When the fragment is no longer attached, the preference and broadcast still happen but
        // no result is set and nothing is finished.
        if (parentActivity != null) {
            Intent intent = new Intent();
            intent.putExtra("RESULT_PATH",
                currentFolder
                    .file
                    .getAbsolutePath());
            intent.putExtra("OLD_RECS_PATH",
                oldFolderPath);

            intent.putExtra("MOVE_FILES",
                moveFiles);

            parentActivity.setResult(Activity.RESULT_OK,
                intent);

            parentActivity.finish();
        }
    }

    protected void bindViews(
        View rootView) {
        // Get views
        View lv = rootView.findViewById(com.audioRec.R
            .id.current_folder_listview);

        // listView is assigned only when the layout contains the list view.
        if (lv != null) {
            listView = (ListView) lv;
        }

        pathView = rootView
            .findViewById(com.audioRec.R
                .id.current_folder_path_textview);
        permissionCard = rootView
            .findViewById(com.audioRec.R
                .id.files_permissions_card);

        View defaultButton = rootView
            .findViewById(com.audioRec.R
                .id.defaultAudiorecFolder);

        View sdCardButton = rootView
            .findViewById(com.audioRec.R
                .id.externalSDcardButton);

        View newFolderButton = rootView
            .findViewById(com.audioRec.R
                .id.add_button);
        clickListener = new NavigationListener(this);

        rootView
            .findViewById(com.audioRec.R
                .id.return_imageview)
            .setOnClickListener(clickListener);
        newFolderButton.setOnClickListener(clickListener);
        sdCardButton.setOnClickListener(clickListener);
        defaultButton.setOnClickListener(clickListener);

        permissionCard
            .findViewById(com.audioRec.R
                .id.grant_access_button)
            .setOnClickListener(view -> onGrantAccessClicked(view));

        // getExternalFilesDirs returns one app-specific directory per storage volume, primary
        // first, with null for an unavailable volume. Example: a result of length 1, or one whose
        // second entry is null, hides the SD card button; a null array leaves it visible.
        File[] possibleExtSdPaths = getActivity()
            .getExternalFilesDirs(null);

        // hide the SD card button when there is no secondary external storage
        if (possibleExtSdPaths != null && (possibleExtSdPaths.length < 2
            || possibleExtSdPaths[1] == null)) {
            rootView
                .findViewById(com.audioRec.R
                    .id.externalSDcardButton)
                .setVisibility(View.GONE);
        }

        if (listView != null) {
            // The adapter starts empty; showFiles replaces its items when a load completes.
            FileAdapter adapter = new FileAdapter(getContext(),
                new ArrayList<>());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(clickListener);
        }

        // folderCallback exists only when the permission is held, and loadFolder relies on it.
        if (AppUtils.hasPermissions(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            folderCallback = new FolderCallback(this);
            loadFolder(currentPath);
        } else {
            // Without the permission only the card is shown, and the list, navigation buttons and
            // header are hidden.
            permissionCard
                .setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);

            defaultButton.setVisibility(View.GONE);
            sdCardButton.setVisibility(View.GONE);
            newFolderButton.setVisibility(View.GONE);

            rootView
                .findViewById(com.audioRec.R
                    .id.header_layout)
                .setVisibility(View.GONE);
        }
    }

    protected void loadFolder(
        String folder) {
        // Sets the path text at once, then starts a fresh FolderLoader; results arrive later
        // through folderCallback, which updates currentFolder and the list. A new loader is
        // created each call because an AsyncTask runs only once.
        this.pathView.setText(folder);
        FolderLoader loader = new FolderLoader(this.folderCallback);
        loader.execute(folder);
    }

    public void createFolder(
        String name) {
        // Makes one directory named name inside currentFolder and reloads it; a null or empty name
        // does nothing. Example: in /sdcard/Music with name Live it creates /sdcard/Music/Live and
        // reloads /sdcard/Music. An entry that already exists counts as success, and a failed
        // mkdir shows an error dialog through the parent fragment manager.
        if (TextUtils.isEmpty(name)) return;
        File newFile = new File(this.currentFolder.getFile().getAbsolutePath() + "/" + name);
        boolean dirCreated = true;
        if (!newFile.exists()) dirCreated = newFile.mkdir();

        if (!dirCreated) {
            BaseMessageDialog.createMessageDialog(getString(
                com.audioRec.R
                    .string.error),
                getString(com.audioRec.R
                    .string.folder_could_not_be_created))
                .show(getParentFragmentManager(),
                    BaseMessageDialog.DialogIdentifier.DialogId.DIALOG_ID_REGULAR.toString());
        } else {
            loadFolder(currentFolder.getFile().getAbsolutePath());
        }
    }

    protected void showFiles(
        ArrayList<FileItem> files) {
        try {
            // Failures here, such as a missing list view or a different adapter type, are logged
            // and the list is left as it was.
            FileAdapter adapter = (FileAdapter) this.listView.getAdapter();
            adapter.setItems(files);
        } catch (Exception e) {
            Log.e(this
                .getClass()
                .getName(),
                e.getMessage(),
                e);
        }
    }

    @Override
    public void onDialogResult(
        DialogInterface dialog,
        int which,
        BaseMessageDialog.DialogIdentifier.DialogId dialogId) {
        // Routes on the dialog id only; the which argument is not consulted. The explanation
        // dialog leads to the permission request, and the denied dialog opens this app's details
        // page in system settings through a package URI.
        if (dialogId == BaseMessageDialog.DialogIdentifier.DialogId.DIALOG_ID_PERMISSIONS_EXPLANATION) {

            requestPermission();
        } else if (dialogId == BaseMessageDialog.DialogIdentifier.DialogId.DIALOG_ID_PERMISSIONS_DENIED) {

            // open the app's system settings page
            try {
                Intent nextIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                nextIntent
                    .setData(Uri
                        .parse("package:"
                            + getContext().getPackageName()));

                startActivity(nextIntent);
            } catch (Exception e) {
                // If no activity can handle the settings intent, the exception is printed and
                // nothing else happens.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(
        Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Without the permission onCreate stops here, leaving currentPath null; after a grant the
        // recreated activity runs this again.
        if (!AppUtils.hasPermissions(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return;
        }

        // Start path fallback: the recording directory, overridden by a saved path; if that is
        // null or missing, the recording directory again; if that is missing too, the app's
        // internal files directory. Example: a saved /sdcard/Old that was deleted falls back to
        // the recording directory.
        currentPath = PathProviderHolder.getInstance()
            .getRecordingDir(getContext())
            .getAbsolutePath();

        if (savedInstanceState != null && savedInstanceState.containsKey("currentPathKey")) {
            currentPath = savedInstanceState.getString("currentPathKey");
        }

        if (currentPath == null || !new File(currentPath).exists()) {
            currentPath = PathProviderHolder.getInstance()
                .getRecordingDir(getContext())
                .getAbsolutePath();
        }

        if (!new File(currentPath).exists()) {
            currentPath = getContext()
                .getFilesDir()
                .getAbsolutePath();
        }
    }

    /**
     * Static callback that forwards FolderLoader results into the fragment.
     */
    private static class FolderCallback
        implements FolderLoadListener {

        final FileExplorerFragment fragment;
        WeakReference<FileExplorerFragment> fragmentRef;

        public FolderCallback(
            FileExplorerFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.fragment = fragmentRef.get();
        }

        @Override
        public void onFolderLoaded(
            ArrayList<FileItem> fileList,
            Folder parentFolder) {
            // FolderLoader leaves parentFolder null when the path does not exist; then
            // currentFolder keeps the previous folder while the list shows the empty result.
            if (parentFolder != null) {
                fragment.currentFolder = parentFolder;
            }

            fragment.showFiles(fileList);
        }

        @Override
        public void onLoadStarted() {
        }
    }

    /**
     * Inner class, so it reaches the fragment through FileExplorerFragment.this; the constructor
     * argument is not stored.
     */
    protected class NavigationListener
        implements
        View.OnClickListener,
        AdapterView.OnItemClickListener {
        public NavigationListener(FileExplorerFragment fragment) {
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == com.audioRec.R
                .id.externalSDcardButton) {
                // The second entry from getExternalFilesDirs, the app's directory on a secondary
                // volume, is loaded when present; otherwise the tap does nothing.
                File[] possibleExtSdPaths = getActivity().getExternalFilesDirs(null);

                if (possibleExtSdPaths != null && possibleExtSdPaths.length > 1) {
                    final File sdCardRoot = possibleExtSdPaths[1];

                    if (sdCardRoot != null) {
                        FileExplorerFragment.this.loadFolder(sdCardRoot.getAbsolutePath());
                    }
                }

            } else if (view.getId() == com.audioRec.R
                .id.defaultAudiorecFolder) {
                // Loads the base directory path given by PathProviderHolder.
                FileExplorerFragment.this.loadFolder(PathProviderHolder.getInstance().getBaseDirPath(getContext()));

            } else if (view.getId() == com.audioRec.R
                .id.return_imageview) {
                // Goes up one level; nothing happens before the first load, when currentFolder is
                // null, or at the filesystem root, where getParent returns null.
                if (FileExplorerFragment.this.currentFolder instanceof Folder) {
                    String parentPath = ((Folder) FileExplorerFragment.this.currentFolder)
                        .getFile()
                        .getParent();

                    if (parentPath != null) {
                        FileExplorerFragment.this.loadFolder(parentPath);
                    }
                }

            } else if (view.getId() == com.audioRec.R
                .id.add_button) {
                NewFolderDialog dialog = new NewFolderDialog();

                // Shown as this fragment's child: the dialog reports to its parent fragment.
                dialog.show(getChildFragmentManager(), "new_folder_dialog");
            }
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int itemPosition, long itemId) {
            // Only folders that still exist are opened; a folder removed since listing, or a plain
            // file entry, is ignored.
            FileItem item = (FileItem) adapterView.getAdapter().getItem(itemPosition);

            if (item instanceof Folder && item.getFile().exists()) {
                FileExplorerFragment.this.loadFolder(item.getFile().getAbsolutePath());
            }
        }
    }
}
