/*
 * Scans an MP3 file once in open, noting the byte offset and length of every audio frame, and
 * later copies whole frames by index so that a segment can be written without decoding. scan
 * checks each position with parseHeader and stores accepted frames through addFrame. The first
 * accepted header fixes the sample rate, channel count and samples per frame. writeSegment turns
 * sample positions into frame indices and copies the bytes of those frames.
 */
package app.soundfile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Reads the frame layout of an MPEG audio layer III (MP3) file and writes runs of its frames to a
 * new file, so an MP3 can be cut without decoding. An ID3v2 tag at the start and a Xing/Info
 * header frame are left out.
 */
public class AudioReader {

    /** Reports the part of the file read so far (0 to 1); returning false stops the reading. */
    public interface ProgressCallback {
        boolean onProgress(double progress);
    }

    /**
     * Indexed by the header's bitrate index and multiplied by 1000 in parseHeader; indices 0 and
     * 15 are rejected before lookup.
     */
    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    /**
     * Indexed by the 2-bit rate index; parseHeader halves the value for version 2 and quarters it
     * for version 0.
     */
    private static final int[] SAMPLE_RATES_V1 = {44100, 48000, 32000};

    private final File file;
    private int sampleRate;
    private int channelCount;
    private int samplesPerFrame;
    /**
     * Parallel arrays grown together by doubling; only the first frameCount entries are valid.
     */
    private long[] frameOffsets = new long[1024];
    private int[] frameSizes = new int[1024];
    private int frameCount;

    private AudioReader(File file) {
        this.file = file;
    }

    public static AudioReader open(String path, ProgressCallback callback) throws IOException {
        AudioReader reader = new AudioReader(new File(path));
        reader.scan(callback);
        // Failing here means every returned reader has at least one frame and a nonzero
        // samplesPerFrame, which writeSegment divides by.
        if (reader.frameCount == 0) {
            throw new IOException("No MP3 frames found in " + path);
        }
        return reader;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int getFrameCount() {
        return frameCount;
    }

    /** The interleaved samples that the frames hold. */
    public int getSampleCount() {
        // Example: 1000 frames of 1152 samples in stereo give 1000 × 1152 × 2 = 2,304,000.
        return frameCount * samplesPerFrame * channelCount;
    }

    /**
     * Writes the frames that hold the interleaved samples from startSample on, length samples in
     * all, to outFile, or to its end when append is true.
     */
    public void writeSegment(File outFile, int startSample, int length, boolean append) throws IOException {
        final int samplesPerFrameAll = samplesPerFrame * channelCount;
        // Rounds down to the frame holding startSample; a negative start clamps to frame 0.
        final int startFrame = Math.max(0, startSample / samplesPerFrameAll);
        // Rounds the length up to whole frames and clips at the last frame. Example: with 2304
        // samples per frame, start 5000 and length 3000 give startFrame 5000/2304 = 2 and endFrame
        // 2 + 5303/2304 = 4, so frames 2 and 3 are written.
        final int endFrame = Math.min(frameCount, startFrame + (length + samplesPerFrameAll - 1) / samplesPerFrameAll);
        // A zero or negative length, or a start at or past the last frame, leaves no frames and
        // throws.
        if (endFrame <= startFrame) {
            throw new IOException("Empty segment: " + startSample + " + " + length);
        }
        byte[] buffer = new byte[2048];
        try (RandomAccessFile in = new RandomAccessFile(file, "r");
             OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile, append))) {
            for (int i = startFrame; i < endFrame; i++) {
                if (frameSizes[i] > buffer.length) {
                    buffer = new byte[frameSizes[i]];
                }
                // Each frame is read at its recorded offset, so bytes between frames are never
                // copied.
                in.seek(frameOffsets[i]);
                in.readFully(buffer, 0, frameSizes[i]);
                out.write(buffer, 0, frameSizes[i]);
            }
        }
    }

    private void scan(ProgressCallback callback) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            final long length = in.length();
            final byte[] header = new byte[10];
            long position = 0;
            // Files shorter than 10 bytes, or not starting with ID3, are scanned from offset 0.
            if (in.read(header, 0, 10) == 10 && header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
                // Each size byte keeps only its low 7 bits: bytes 0, 0, 2, 1 give 2 × 128 + 1 =
                // 257.
                int tagSize = ((header[6] & 0x7f) << 21) | ((header[7] & 0x7f) << 14)
                        | ((header[8] & 0x7f) << 7) | (header[9] & 0x7f);
                // Skips the 10-byte header and the tag, plus 10 more bytes when flag 0x10 is set.
                // A 257-byte tag without the flag starts the search at 267.
                position = 10 + tagSize + ((header[5] & 0x10) != 0 ? 10 : 0);
            }
            while (position + 4 <= length) {
                in.seek(position);
                in.readFully(header, 0, 4);
                int frameSize = parseHeader(header);
                // Bytes that do not form a header, or a frame running past the end of the file,
                // move the search on by one byte, so scanning resyncs after junk.
                if (frameSize <= 0 || position + frameSize > length) {
                    position++;
                    continue;
                }
                // Checked only while no frame has been stored, so a Xing or Info frame is skipped
                // only before the first audio frame.
                if (frameCount == 0 && isInfoFrame(in, position, frameSize)) {
                    position += frameSize;
                    continue;
                }
                addFrame(position, frameSize);
                position += frameSize;
                // Progress is reported every 100 frames as the fraction of bytes passed. A false
                // return ends the scan early, keeping the frames found so far and skipping the
                // final 1.0 report.
                if (callback != null && frameCount % 100 == 0 && !callback.onProgress((double) position / length)) {
                    return;
                }
            }
        }
        if (callback != null) {
            callback.onProgress(1.0);
        }
    }

    /** The frame length in bytes for a layer III header, or 0 when these bytes are no such header. */
    private int parseHeader(byte[] h) {
        if ((h[0] & 0xff) != 0xff || (h[1] & 0xe0) != 0xe0) return 0;
        int version = (h[1] >> 3) & 3;      // 0: MPEG 2.5, 2: MPEG 2, 3: MPEG 1
        int layer = (h[1] >> 1) & 3;        // 1: layer III
        int bitrateIndex = (h[2] >> 4) & 0xf;
        int rateIndex = (h[2] >> 2) & 3;
        if (version == 1 || layer != 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) return 0;
        boolean mpeg1 = version == 3;
        int rate = SAMPLE_RATES_V1[rateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
        int bitrate = (mpeg1 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex] * 1000;
        int padding = (h[2] >> 1) & 1;
        int channels = ((h[3] >> 6) & 3) == 3 ? 1 : 2;
        // The first accepted header sets the stream parameters, and that may be the Xing or Info
        // frame, since parseHeader runs before that check. Later headers with a different rate
        // return 0 and are skipped byte by byte like junk.
        if (frameCount == 0) {
            sampleRate = rate;
            channelCount = channels;
            samplesPerFrame = mpeg1 ? 1152 : 576;
        } else if (rate != sampleRate) {
            return 0;
        }
        // Example: version 3 at bitrate 128000 and 44100 Hz without padding gives 144 × 128000 /
        // 44100 = 417 bytes.
        return (mpeg1 ? 144 : 72) * bitrate / rate + padding;
    }

    private static boolean isInfoFrame(RandomAccessFile in, long position, int frameSize) throws IOException {
        byte[] frame = new byte[Math.min(frameSize, 64)];
        in.seek(position);
        in.readFully(frame);
        String text = new String(frame, "ISO-8859-1");
        return text.contains("Xing") || text.contains("Info");
    }

    private void addFrame(long offset, int size) {
        if (frameCount == frameOffsets.length) {
            frameOffsets = Arrays.copyOf(frameOffsets, frameCount * 2);
            frameSizes = Arrays.copyOf(frameSizes, frameCount * 2);
        }
        frameOffsets[frameCount] = offset;
        frameSizes[frameCount] = size;
        frameCount++;
    }
}
