/*
 * Adds nothing to the base Recording besides a StorageUtils MIME lookup and its own CREATOR, so
 * unparcelling returns an ImportedRecording rather than another subtype.
 */
package app.recording3

import android.os.Parcel
import android.os.Parcelable
import app.audio.StorageUtils
import java.io.File

/** An MP3 recording (.mp3), recorded here or imported. */
class ImportedRecording : Recording {
    constructor(file: File) : super(file)

    private constructor(parcel: Parcel) : super(parcel)

    override fun getMimeType(): String? = StorageUtils.getMimeType(file)

    companion object {
        // @JvmField exposes CREATOR as the static field that Parcelable lookup reads.
        @JvmField
        val CREATOR = object : Parcelable.Creator<ImportedRecording> {
            override fun createFromParcel(parcel: Parcel) = ImportedRecording(parcel)
            override fun newArray(size: Int) = arrayOfNulls<ImportedRecording>(size)
        }
    }
}
