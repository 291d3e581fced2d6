/*
 * Has the same shape as the other Recording subtypes: StorageUtils supplies the MIME type from the
 * file, and the parcel constructor hands everything to the base.
 */
package app.recording3

import android.os.Parcel
import android.os.Parcelable
import app.audio.StorageUtils
import java.io.File

/** An MP3 recording that TrimManager cuts frame by frame (AudioReader). */
class Mp3Recording : Recording {
    constructor(file: File) : super(file)

    private constructor(parcel: Parcel) : super(parcel)

    override fun getMimeType(): String? = StorageUtils.getMimeType(file)

    companion object {
        // @JvmField gives CREATOR the static field form that Parcelable expects.
        @JvmField
        val CREATOR = object : Parcelable.Creator<Mp3Recording> {
            override fun createFromParcel(parcel: Parcel) = Mp3Recording(parcel)
            override fun newArray(size: Int) = arrayOfNulls<Mp3Recording>(size)
        }
    }
}
