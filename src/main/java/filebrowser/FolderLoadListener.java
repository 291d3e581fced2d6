/*
 * Two-call contract of a folder load: a start notice, then the loaded entries together with the
 * folder they belong to.
 */
package filebrowser;

import java.util.ArrayList;

/**
 * Receives the results of a FolderLoader on the UI thread.
 */
interface FolderLoadListener {
    void onLoadStarted();

    /** parentFolder is null when the directory did not exist. */
    void onFolderLoaded(ArrayList<FileItem> fileList, Folder parentFolder);
}
