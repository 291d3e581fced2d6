/*
 * An immutable SelectableItem carrying download progress as a percent, a file name and a
 * downloading flag, with value-style equality. The flag defaults to true below API 29 and to null
 * from API 29 on. equals compares all three fields against another VelreTorMetadata and defers to
 * SelectableItem for any other type. hashCode adds the fields' hashes, counting nulls as 0, so
 * equal instances hash alike. Example: a default instance on API 29 hashes to 0.
 */
package app.velretor

import android.os.Build

class VelreTorMetadata(
    private val downloadingPercent: Int? = null,
    private val downloadingFilename: String? = null,
    private val isDownloading: Boolean? =
        if (Build.VERSION.SDK_INT < 29)
            true
        else
            null
) : SelectableItem() {

    fun getDownloadingFilename() =
        downloadingFilename

    fun getDownloadingPercent() =
        downloadingPercent

    fun getIsDownloading() =
        isDownloading

    override fun equals(other: Any?) =
        when (other) {
            is VelreTorMetadata -> isDownloading == other.isDownloading &&
                    downloadingFilename == other.downloadingFilename &&
                    downloadingPercent == other.downloadingPercent

            else -> super.equals(other)
        }

    override fun hashCode() =
        (isDownloading?.hashCode() ?: 0) +
                (downloadingFilename?.hashCode() ?: 0) +
                (downloadingPercent?.hashCode() ?: 0)

    override fun toString() =
        "VelreTorMetadata(" +
                "downloadingPercent=$downloadingPercent, " +
                "downloadingFilename=$downloadingFilename, " +
                "isDownloading=$isDownloading" +
                ")"
}
