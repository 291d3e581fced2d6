/*
 * Lists a directory's non-hidden entries off the main thread and hands the sorted list, with a
 * Folder for the listed directory, to a FolderLoadListener. onPreExecute calls onLoadStarted,
 * doInBackground builds the list and sets parentFolder, and onPostExecute delivers both. The list
 * mode selects folders, files or both.
 */
package filebrowser;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

class FolderLoader extends AsyncTask<String, Void, ArrayList<FileItem>> {
    private FolderLoadListener callback;
    private Folder parentFolder;
    private final FileListMode fileListMode;

    public FolderLoader(FolderLoadListener callback) {
        // Defaults to listing folders only.
        this(callback, FolderLoader.FileListMode.FoldersOnly);
    }

    public FolderLoader(FolderLoadListener callback, FolderLoader.FileListMode fileListMode) {
        // A null callback is rejected here, so the later callback calls need no checks.
        if (callback == null) {
            throw new NullPointerException();
        } else {
            this.callback = callback;
        }
        this.fileListMode = fileListMode;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.callback.onLoadStarted();
    }

    @Override
    protected ArrayList<FileItem> doInBackground(String... params) {
        String dirPath = params[0];
        ArrayList<FileItem> filesOrFolders = new ArrayList<>();
        File fRoot = new File(dirPath);
        // A missing path yields an empty list and leaves parentFolder null.
        if (!fRoot.exists()) {
            return filesOrFolders;
        } else {
            parentFolder = new Folder(fRoot, false);
            File[] files = fRoot.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return !pathname.isHidden();
                }
            });
            // listFiles returns null when the path is not a readable directory; the list is then
            // empty but parentFolder is still set.
            if (files == null) {
                return filesOrFolders;
            } else {
                // Child folders are flagged only when the listed directory is exactly /storage,
                // compared ignoring case.
                boolean isSdcardPath = "/storage".equalsIgnoreCase(dirPath);

                for(int i = 0; i < files.length; ++i) {
                    // The list mode decides which of the two kinds are listed.
                    if (files[i].isDirectory()) {
                        if (fileListMode != FileListMode.FilesOnly) filesOrFolders.add(new Folder(files[i], isSdcardPath));
                    } else if (fileListMode != FileListMode.FoldersOnly) {
                        filesOrFolders.add(new FileItem(files[i]));
                    }
                }

                // folders first, then by name ignoring case
                Collections.sort(filesOrFolders, new Comparator<FileItem>() {
                    @Override
                    public int compare(FileItem item, FileItem other) {
                        // Different classes put the Folder first; the same class compares names
                        // lowercased in English. Example: folder zeta sorts before file Alpha, and
                        // alpha before Beta.
                        if (item.getClass() != other.getClass()) {
                            return item instanceof Folder ? -1 : 1;
                        } else {
                            return item.getName().toLowerCase(Locale.ENGLISH).compareTo(other.getName().toLowerCase(Locale.ENGLISH));
                        }
                    }
                });
                return filesOrFolders;
            }
        }
    }

    @Override
    protected void onPostExecute(ArrayList<FileItem> fileList) {
        super.onPostExecute(fileList);
        this.callback.onFolderLoaded(fileList, this.parentFolder);
    }

    enum FileListMode {
        FilesAndFolders,
        FilesOnly,
        FoldersOnly
    }
}
