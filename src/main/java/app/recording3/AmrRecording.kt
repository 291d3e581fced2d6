/*
 * Adds no state to Recording: the MIME type comes from StorageUtils by file, and the private
 * parcel constructor only defers to the base.
 */
package app.recording3

import android.os.Parcel
import android.os.Parcelable
import app.audio.StorageUtils
import java.io.File

/** An AMR-WB recording (.amr or .3gp). */
class AmrRecording : Recording {
    constructor(file: File) : super(file)

    private constructor(parcel: Parcel) : super(parcel)

    override fun getMimeType(): String? = StorageUtils.getMimeType(file)

    companion object {
        // @JvmField makes CREATOR a static field, which is where Parcelable lookup expects it.
        @JvmField
        val CREATOR = object : Parcelable.Creator<AmrRecording> {
            override fun createFromParcel(parcel: Parcel) = AmrRecording(parcel)
            override fun newArray(size: Int) = arrayOfNulls<AmrRecording>(size)
        }
    }
}
