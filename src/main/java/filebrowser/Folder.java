/*
 * Wraps a directory File as a FileItem and adds one flag, fixed at construction and only read back
 * through isStorageRootChild.
 */
package filebrowser;

import java.io.File;

/**
 * A directory entry. storageRootChild marks the volumes listed directly under /storage.
 */
public class Folder extends FileItem {

    private final boolean storageRootChild;

    public Folder(File file, boolean storageRootChild) {
        super(file);
        this.storageRootChild = storageRootChild;
    }

    public boolean isStorageRootChild() {
        return storageRootChild;
    }
}
