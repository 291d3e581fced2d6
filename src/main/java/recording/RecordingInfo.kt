/*
 * The path constructor picks a reader by extension. Files ending in .wav get a fixed 44-byte
 * header parse. Anything else goes to MediaExtractor, falls back to MP3 or MP4 header parsing if
 * that finds no audio track, and finally to MediaMetadataRetriever if the duration is still
 * unknown. Each reader fills the four fields in place and leaves a field at 0 when it finds
 * nothing. The parcel constructor and writeToParcel must keep the same field order.
 */
package recording

import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.Parcel
import android.os.Parcelable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Audio properties of one recording file: duration (ms), channel count, sample rate (Hz) and bit
 * rate (kbit/s, as the recorders take it). WAV files are read from their header, other files
 * through MediaExtractor.
 */
class RecordingInfo : Parcelable {
    var duration: Long = 0
        private set
    var channelCount = 0
        private set
    var sampleRate = 0
        private set
    var bitRate = 0
        private set

    val durationMillis: Long
        get() = duration

    /** @throws IOException when the file cannot be read as audio */
    constructor(path: String) {
        // The extension test ignores case, so .WAV also takes the header path.
        if (path.endsWith(".wav", ignoreCase = true)) readWavHeader(File(path)) else readWithExtractor(path)
    }

    private constructor(parcel: Parcel) {
        duration = parcel.readLong()
        channelCount = parcel.readInt()
        sampleRate = parcel.readInt()
        bitRate = parcel.readInt()
    }

    private fun readWavHeader(file: File) {
        RandomAccessFile(file, "r").use { raf ->
            val header = ByteArray(44)
            if (raf.read(header) < 44) throw IOException("WAV header too short: $file")
            val buf = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
            // Offsets 22, 24 and 28 are the channel count, sample rate and byte rate fields of the
            // canonical RIFF/WAVE header, all little-endian; a zero byte rate leaves the duration
            // 0.
            channelCount = buf.getShort(22).toInt()
            sampleRate = buf.getInt(24)
            val byteRate = buf.getInt(28)
            // Example: 44100 Hz 16-bit stereo has byte rate 176400, so bitRate is 176400*8/1000 =
            // 1411. A 1,764,044-byte file counts 1,764,000 data bytes after the header, giving
            // 1,764,000*1000/176400 = 10000 ms.
            bitRate = byteRate * 8 / 1000
            val dataSize = file.length() - 44
            duration = if (byteRate > 0) dataSize * 1000 / byteRate else 0
        }
    }

    private fun readWithExtractor(path: String) {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(path)
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                // Only the first track whose MIME type starts with audio/ is read; other tracks
                // are skipped.
                if (format.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") != true) continue
                channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                // KEY_BIT_RATE is in bit/s and KEY_DURATION in microseconds, hence the divisions:
                // 128000 becomes 128 kbit/s and 10,000,000 µs becomes 10000 ms.
                if (format.containsKey(MediaFormat.KEY_BIT_RATE)) bitRate = format.getInteger(MediaFormat.KEY_BIT_RATE) / 1000
                if (format.containsKey(MediaFormat.KEY_DURATION)) duration = format.getLong(MediaFormat.KEY_DURATION) / 1000
                break
            }
        } finally {
            extractor.release()
        }
        // Without a platform decoder (no audio track found) MP3 and MP4 headers are read directly.
        if (sampleRate == 0) {
            if (path.endsWith(".mp3", ignoreCase = true)) readMp3Header(File(path))
            else if (path.endsWith(".mp4", true) || path.endsWith(".m4a", true) || path.endsWith(".aac", true)) readMp4Header(File(path))
        }
        if (duration <= 0) duration = retrieverDuration(path)
    }

    /** First MPEG audio frame after an ID3v2 tag; the duration assumes a constant bit rate. */
    private fun readMp3Header(file: File) {
        RandomAccessFile(file, "r").use { raf ->
            val tag = ByteArray(10)
            var audioStart = 0L
            // The ID3v2 size is four syncsafe bytes of 7 bits each, plus the 10-byte tag header;
            // e.g. size bytes 0,0,2,1 give 2*128+1 = 257, so audio starts at 267.
            if (raf.read(tag) == 10 && String(tag, 0, 3, Charsets.ISO_8859_1) == "ID3") {
                audioStart = 10L + ((tag[6].toInt() and 0x7f shl 21) or (tag[7].toInt() and 0x7f shl 14) or
                        (tag[8].toInt() and 0x7f shl 7) or (tag[9].toInt() and 0x7f))
            }
            // At most 64 KiB after the tag is scanned; a tag reaching past the end of the file
            // gives a zero-length buffer and no match.
            val head = ByteArray(minOf(64 * 1024L, file.length() - audioStart).coerceAtLeast(0).toInt())
            raf.seek(audioStart)
            raf.readFully(head)
            val buf = ByteBuffer.wrap(head)
            for (pos in 0..head.size - 4) {
                val h = buf.getInt(pos)
                val version = h ushr 19 and 3 // 3 = MPEG1, 2 = MPEG2, 0 = MPEG2.5
                val bitrateIndex = h ushr 12 and 15
                val rateIndex = h ushr 10 and 3
                // Accepts the first position with all 11 sync bits set, a version other than the
                // reserved one, layer bits 01 (Layer III), a bit-rate index other than free or
                // bad, and a known sample-rate index.
                if (h ushr 21 and 0x7ff == 0x7ff && version != 1 && h ushr 17 and 3 == 1 && bitrateIndex in 1..14 && rateIndex < 3) {
                    val kbps = (if (version == 3) MP3_KBPS_V1 else MP3_KBPS_V2)[bitrateIndex]
                    // Example: rate index 0 gives 44100 Hz for MPEG1, shifted right once to 22050
                    // for MPEG2 and twice to 11025 for MPEG2.5.
                    sampleRate = MP3_RATES[rateIndex] shr (when (version) { 3 -> 0; 2 -> 1; else -> 2 })
                    channelCount = if (h ushr 6 and 3 == 3) 1 else 2
                    bitRate = kbps
                    // Bytes times 8 over kbit/s gives milliseconds: 1,000,000 audio bytes at 128
                    // kbit/s give 8,000,000/128 = 62500 ms.
                    duration = (file.length() - audioStart - pos) * 8 / kbps
                    return
                }
            }
        }
    }

    /** Duration from the movie header and format from the first mp4a entry, both inside the moov box. */
    private fun readMp4Header(file: File) {
        RandomAccessFile(file, "r").use { raf ->
            var offset = 0L
            while (offset + 8 <= file.length()) {
                raf.seek(offset)
                // Box sizes are unsigned 32-bit; a size of 1 means a 64-bit size follows the type,
                // and any size below 8, 0 included, ends the scan.
                var size = raf.readInt().toLong() and 0xffffffffL
                val type = raf.readInt()
                if (size == 1L) size = raf.readLong()
                if (size < 8) return
                if (type == 0x6d6f6f76 /* moov */ && size < 16 * 1024 * 1024) {
                    val moov = ByteArray(size.toInt()).also { raf.seek(offset); raf.readFully(it) }
                    val buf = ByteBuffer.wrap(moov)
                    indexOf(moov, "mvhd")?.let { i ->
                        val v1 = moov[i + 4].toInt() == 1
                        // i points at the mvhd type with the version byte after it. Version 1 uses
                        // 64-bit creation and modification times, which moves the timescale from
                        // i+16 to i+24 and the duration from i+20 to i+28. Example: timescale
                        // 44100 and 441000 units give 10000 ms.
                        val timescale = buf.getInt(i + if (v1) 24 else 16)
                        val units = if (v1) buf.getLong(i + 28) else buf.getInt(i + 20).toLong() and 0xffffffffL
                        if (timescale > 0) duration = units * 1000 / timescale
                    }
                    // In the mp4a sample entry the channel count sits 20 bytes after the type, and
                    // the sample rate is a 16.16 fixed value 28 bytes after it, so its upper 16
                    // bits are the rate in Hz; ByteBuffer reads both big-endian by default.
                    indexOf(moov, "mp4a")?.let { i ->
                        channelCount = buf.getShort(i + 20).toInt()
                        sampleRate = buf.getInt(i + 28) ushr 16
                    }
                    return
                }
                offset += size
            }
        }
    }

    private fun indexOf(data: ByteArray, type: String): Int? {
        val t = type.toByteArray()
        // Only positions with at least 32 bytes after them are tested, and the first match wins;
        // an array shorter than 32 bytes gives null.
        for (i in 0..data.size - 32) if (data[i] == t[0] && data[i + 1] == t[1] && data[i + 2] == t[2] && data[i + 3] == t[3]) return i
        return null
    }

    private fun retrieverDuration(path: String): Long {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0
        } finally {
            retriever.release()
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(duration)
        dest.writeInt(channelCount)
        dest.writeInt(sampleRate)
        dest.writeInt(bitRate)
    }

    override fun describeContents() = 0

    companion object {
        private val MP3_RATES = intArrayOf(44100, 48000, 32000)
        private val MP3_KBPS_V1 = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
        private val MP3_KBPS_V2 = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)

        @JvmField
        val CREATOR = object : Parcelable.Creator<RecordingInfo> {
            override fun createFromParcel(parcel: Parcel) = RecordingInfo(parcel)
            override fun newArray(size: Int) = arrayOfNulls<RecordingInfo>(size)
        }
    }
}
