/*
 * Extends Recording with mutable header fields and a stream that a parser fills in; finishHeader
 * then refreshes the base info from the file.
 */
package app.recording3

import android.os.Parcel
import android.os.Parcelable
import app.audio.StorageUtils
import java.io.File
import java.io.InputStream

/**
 * A WAV recording. AudioFileFactory fills the header fields while it parses the file.
 */
class WavRecording : Recording {
    var inputStream: InputStream? = null
    /**
     * Being a val, this 16-byte array is allocated once per instance and never replaced.
     */
    val headerBuffer = ByteArray(16)
    var channels = 0
    var sampleRate = 0L
    var byteRate = 0
    var blockAlign = 0
    var validBits = 0
    var bytesPerSample = 0
    var numSamples = 0L
    var dataSize = 0

    constructor(file: File) : super(file)

    /**
     * Only the base state is read from the parcel, so the header fields and the stream come back
     * at their initial values.
     */
    private constructor(parcel: Parcel) : super(parcel)

    override fun getMimeType(): String? = StorageUtils.getMimeType(file)

    /**
     * Called once the header has been parsed (and repaired when its sizes were wrong): the info,
     * size and duration are read again from the file as it is now.
     */
    fun finishHeader() {
        initialize(file)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<WavRecording> {
            override fun createFromParcel(parcel: Parcel) = WavRecording(parcel)
            override fun newArray(size: Int) = arrayOfNulls<WavRecording>(size)
        }
    }
}
