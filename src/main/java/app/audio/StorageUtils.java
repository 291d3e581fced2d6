package app.audio;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

/**
 * Utilities to check disk space.
 */
public class StorageUtils {
    private static final String TAG = StorageUtils.class.getName();

    /**
     * Shared filter for File.listFiles that keeps only names isAudioFile accepts.
     */
    public final static FileFilter audioFileFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return isAudioFile(file);
        }
    };

    /**
     * Checks if the given directory is writable
     *
     * @param directory the directory to check if it is writable
     * @return true if the given directory is writable, false otherwise
     */
    public static boolean isWritable(File directory) {
        final boolean existsAndIsWritable;

        // Missing paths and non-directories fail before any write attempt.
        if (!directory.isDirectory()) {
            return false;
        }

        try {
            //noinspection ResultOfMethodCallIgnored
            File.createTempFile("test", null, directory).delete();
            existsAndIsWritable = true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return existsAndIsWritable;
    }

    /**
     * Checks if the external storage is mounted or not.
     *
     * @return True if it is mounted, otherwise False.
     */
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * Get the available free internal space in bytes
     *
     * @return the available free space, or 0 if an error occurred
     */
    @SuppressWarnings("deprecation")
    public static long getAvailableInternalBytes() {

        try {
            File dir = Environment.getDataDirectory();
            StatFs stat = new StatFs(dir.getPath());
            stat.restat(dir.getPath());
            // The int block size and block count are widened to long before multiplying. An int
            // product would overflow once free space reaches 2 GiB.
            return ((long) stat.getBlockSize() * (long) stat
                    .getAvailableBlocks());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // Any failure reports 0 bytes, whereas getAvailableBytes reports -1.
            return 0;
        }
    }

    /**
     * Gets the amount of free space available in the specified directory
     * @param dirPath The path to use to get the amount of free space
     * @return The free space in bytes, or -1 if something went wrong
     */
    public static long getAvailableBytes(String dirPath) {
        try {
            StatFs stat = new StatFs(dirPath);
            stat.restat(dirPath);
            // Long getters avoid int overflow on large volumes. Callers must handle the -1 failure
            // value.
            return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return -1;
        }
    }

    /**
     * Gets the file extension from the given file.
     *
     * @param file A File
     * @param withDot If we should include the dot.
     * @return The file extension; without a dot in the name, the whole name when withDot is false.
     */
    public static String getExtension(File file, Boolean withDot) {
        int index;
        // For "a.mp3", withDot gives ".mp3" and without it gives "mp3". With no dot in the name,
        // withDot makes substring(-1), which throws StringIndexOutOfBoundsException.
        if (withDot) {
            index = file.getName().lastIndexOf('.');
        } else {
            index = file.getName().lastIndexOf('.') + 1;
        }
        return file.getName().substring(index);
    }

    public static String getMimeType(File audioFile) {
        String mimeType;

        final String extension = getExtension(audioFile, Boolean.FALSE);
        if (TextUtils.equals("wav", extension)) {
            mimeType = "audio/x-wav";
        } else if (TextUtils.equals("amr", extension)
                || TextUtils.equals("3gp", extension)) {
            mimeType = "audio/3gp";
        } else if (TextUtils.equals("mp4", extension)
                || TextUtils.equals("aac", extension)
                || TextUtils.equals("m4a", extension)) {
            mimeType = "audio/aac";
        } else if (TextUtils.equals("mp3", extension)) {
            mimeType = "audio/mpeg3";
        } else {
            mimeType = "audio/*";
        }

        return mimeType;

    }

    private static boolean isAudioFile(File file) {
        // Suffixes are checked on the absolute path and are case-sensitive. This list should stay
        // in step with the extensions getMimeType maps.
        return (file.getAbsolutePath().endsWith(
                ".wav") ||
                file.getAbsolutePath().endsWith(
                        ".amr") ||
                file.getAbsolutePath().endsWith(
                        ".3gp") ||
                file.getAbsolutePath().endsWith(
                        ".mp4") ||
                file.getAbsolutePath().endsWith(
                        ".m4a") ||
                file.getAbsolutePath().endsWith(
                        ".mp3") ||
                file.getAbsolutePath().endsWith(
                        ".aac"));
    }

}
