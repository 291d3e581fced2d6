/*
 * Wraps an audio file and caches its display data: modification date, formatted size, extension,
 * duration text and the parsed RecordingInfo. The data is filled either by initialize, which reads
 * the file, or by the Parcel constructor, which reads the fields back in the order writeToParcel
 * wrote them. Equality and hashing use only the absolute path. Ordering reads the saved sort
 * choice from AppPreferences on each compareTo call, then compares by name, date or size, breaking
 * ties with a second key.
 */
package app.recording3

import android.content.Context
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.text.format.Formatter
import android.util.Log
import androidx.core.content.FileProvider
import app.audio.StorageUtils
import app.audio.Analytics
import core.AppContext
import preferences.AppPreferences
import java.io.File
import java.util.Date
import recording.AnalyticsEvent
import recording.RecordingInfo

abstract class Recording : Comparable<Recording>, Parcelable {
    lateinit var file: File
        private set
    var info: RecordingInfo? = null
        private set
    lateinit var creationDate: Date
        private set
    lateinit var size: String
        private set
    lateinit var extension: String
        private set
    lateinit var duration: String
        private set

    constructor(file: File) {
        initialize(file)
    }

    /**
     * The read order must match writeToParcel exactly. A null string read back becomes an empty
     * string.
     */
    protected constructor(`in`: Parcel) {
        file = `in`.readSerializable() as File
        info = `in`.readParcelable<RecordingInfo?>(RecordingInfo::class.java.getClassLoader())
        creationDate = Date(`in`.readLong())
        size = `in`.readString() ?: ""
        extension = `in`.readString() ?: ""
        duration = `in`.readString() ?: ""
    }

    abstract fun getMimeType(): String?

    val durationMillis: Long
        get() = if (info != null) info!!.duration else 0

    /**
     * Uses the package name as the FileProvider authority. If that call throws, for example for a
     * file outside the provider's paths, it falls back to a plain file Uri.
     */
    fun getUri(context: Context): Uri {
        var uri: Uri
        try {
            uri = FileProvider.getUriForFile(context, context.getPackageName(), file)
        } catch (e: Exception) {
            e.printStackTrace()
            uri = Uri.fromFile(file)
        }
        return uri
    }

    val fileName: String
        get() = file.name

    val absolutePath: String
        get() = file.absolutePath

    val nameWithoutExtension: String
        get() {
            val name: String = file.getName()
            // Cuts at the first dot, so "a.b.m4a" gives "a"; a name without a dot stays whole.
            return name.substringBefore(".")
        }

    fun delete(): Boolean {
        return file.delete()
    }

    /**
     * Takes over the other recording's references and cached strings without reading the file
     * again.
     */
    fun copyFrom(new: Recording) {
        file = new.file
        info = new.info
        creationDate = new.creationDate
        duration = new.duration
        extension = new.extension
        size = new.size
    }

    // When references is true, equal values are not broken by a second comparison.
    fun compareByDate(another: Recording, desc: Boolean, references: Boolean = false): Int {
        // The other date is compared against this one, so with desc false newer recordings sort
        // first. Equal dates are broken by name with the same desc, and the negation is applied
        // inside that call.
        var result: Int = another.creationDate.compareTo(creationDate)
        if (result == 0 && !references) {
            result = compareByName(another, desc, true)
        } else if (desc && result != 0) {
            result *= -1
        }
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(o: Any?): Boolean {
        if (o != null && o is Recording) {
            return TextUtils.equals(absolutePath, o.absolutePath)
        } else {
            return false
        }
    }

    override fun hashCode(): Int {
        return absolutePath.hashCode()
    }

    fun compareByName(another: Recording, desc: Boolean, references: Boolean = false): Int {
        // Ignores case, so "Beta" against "alpha" is positive and "alpha" sorts first.
        var result: Int = nameWithoutExtension.compareTo(another.nameWithoutExtension, ignoreCase = true)
        if (result == 0 && !references) {
            result = compareByDate(another, desc, true)
        } else if (desc && result != 0) {
            result *= -1
        }
        return result
    }

    fun compareBySize(another: Recording, desc: Boolean, references: Boolean = false): Int {
        // Reads the live file length rather than the cached size text. As with dates, larger files
        // come first when desc is false.
        var result: Int = another.file.length().compareTo(file.length())
        if (result == 0 && !references) {
            result = compareByName(another, desc, true)
        } else if (desc && result != 0) {
            result *= -1
        }
        return result
    }

    override fun toString(): String {
        return nameWithoutExtension
    }

    /**
     * Passes references as true, so equal sort keys fall back to comparing paths.
     */
    override fun compareTo(other: Recording): Int {
        return compareByPreference(other, true)
    }

    fun compareByPreference(another: Recording?, references: Boolean): Int {
        if (another == null) {
            return 1
        }

        val result: Int
        val prefs: AppPreferences = AppPreferences.getInstance()
        // An unset preference gives 2, which means newest first. Unknown values sort by name
        // ascending.
        when (prefs.getInt("player_fragment_sort_by_key", 2)) {
            1 -> result = compareByName(another, false)
            2 -> result = compareByDate(another, false)
            3 -> result = compareByName(another, true)
            4 -> result = compareByDate(another, true)
            5 -> result = compareBySize(another, false)
            6 -> result = compareBySize(another, true)
            else -> result = compareByName(another, false)
        }
        // Ties fall back to the path, so compareTo reports only the same recording as equal under the
        // chosen sort.
        return if (references && result == 0) absolutePath.compareTo(another.absolutePath) else result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeSerializable(file)
        dest.writeParcelable(info, flags)
        dest.writeLong(creationDate.getTime())
        dest.writeString(size)
        dest.writeString(extension)
        dest.writeString(duration)
    }

    /**
     * If RecordingInfo cannot be built, info stays null. The duration then reads "N/A" and
     * durationMillis gives 0. The error is logged and sent as an analytics event.
     */
    fun initialize(file: File) {
        this.file = file
        try {
            info = RecordingInfo(file.absolutePath)
        } catch (e: Exception) {
            Log.e("ARRecording", e.message, e)
            Analytics.logEvent(
                AnalyticsEvent(
                    "error",
                    "critical",
                    "error creating recording info: " + e.message
                )
            )
        }
        // File.lastModified returns 0 for a missing file, so the date would be the epoch.
        creationDate = Date(file.lastModified())
        size = Formatter.formatFileSize(AppContext.context, file.length())
        extension = StorageUtils.getExtension(file, false)
        duration =
            if (info == null) "N/A" else Analytics.formatTime(info!!.duration)
    }
}
