/*
 * Differs from the base Recording only in its class and its MIME lookup; the parcel data is read
 * entirely by the base constructor.
 */
package app.recording3

import android.os.Parcel
import android.os.Parcelable
import app.audio.StorageUtils
import java.io.File

/** An AAC recording in an MP4 container (.mp4, .aac or .m4a). */
class Mp4Recording : Recording {
    constructor(file: File) : super(file)

    private constructor(parcel: Parcel) : super(parcel)

    override fun getMimeType(): String? = StorageUtils.getMimeType(file)

    companion object {
        // @JvmField exposes CREATOR as a static field, as Parcelable requires.
        @JvmField
        val CREATOR = object : Parcelable.Creator<Mp4Recording> {
            override fun createFromParcel(parcel: Parcel) = Mp4Recording(parcel)
            override fun newArray(size: Int) = arrayOfNulls<Mp4Recording>(size)
        }
    }
}
