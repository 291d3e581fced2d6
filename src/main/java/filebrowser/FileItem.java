/*
 * Wraps a File and exposes it and its name for the browser's list entries.
 */
package filebrowser;

import java.io.File;

public class FileItem {

    protected File file;

    public FileItem(File file) {
        this.file = file;
    }

    public File getFile() {
        return this.file;
    }

    public String getName() {
        return this.file.getName();
    }
}
