/*
 * Replaces MediaExtractor for the trim tests with a list of frames registered per path. add stores
 * a track under a file path, and setDataSource picks it up. From then on the cursor next drives
 * readSampleData, getSampleTime and advance, and seekTo sets the cursor from a time. mp3Frames
 * builds such a frame list from raw MPEG audio by reading each frame's length out of its header.
 */
package audiorec.com.gui.playback.trim;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's demuxer for the trim tests: a file's audio track as a list of frames of one length of time, every
 * one a sync sample, with the sample time, seek and read calls TrimManager makes (Robolectric's own MediaExtractor
 * hands out one sample at time 0 and ignores seekTo).
 */
@Implements(MediaExtractor.class)
public class FramesExtractor {
    /**
     * The map is static, so a track added by a test is found by any extractor the code opens on
     * that path; a path must be added before setDataSource is called.
     */
    private static final Map<String, Track> tracks = new HashMap<>();

    private static final class Track {
        final MediaFormat format;
        final List<byte[]> frames;
        final long frameMicros;

        Track(MediaFormat format, List<byte[]> frames, long frameMicros) {
            this.format = format;
            this.frames = frames;
            this.frameMicros = frameMicros;
        }
    }

    private Track track;
    private int next;

    static void add(String path, MediaFormat format, List<byte[]> frames, long frameMicros) {
        tracks.put(path, new Track(format, frames, frameMicros));
    }

    /** Splits MPEG-1 layer III data at its frame headers (bit rate and sample rate from each header). */
    static List<byte[]> mp3Frames(byte[] mp3) {
        int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] rates = {44100, 48000, 32000};
        List<byte[]> frames = new ArrayList<>();
        int at = 0;
        while (at + 4 <= mp3.length) {
            // The frame length is 144000 × kbps / sample rate plus the padding bit, all read from
            // header byte 2: bits 4–7 index kbps, bits 2–3 index rates, and bit 1 is the padding.
            // For example, 128 kbps at 44100 Hz with no padding gives 18432000 / 44100 = 417
            // bytes.
            int size = 144000 * kbps[(mp3[at + 2] >> 4) & 15] / rates[(mp3[at + 2] >> 2) & 3] + ((mp3[at + 2] >> 1) & 1);
            // If the data ends early, the last frame is cut off at the end of the array.
            frames.add(java.util.Arrays.copyOfRange(mp3, at, Math.min(at + size, mp3.length)));
            at += size;
        }
        return frames;
    }

    @Implementation
    protected void setDataSource(String path) {
        track = tracks.get(path);
    }

    @Implementation
    protected int getTrackCount() {
        return 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return track.format;
    }

    @Implementation
    protected void selectTrack(int index) {
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (next >= track.frames.size()) return -1;
        byte[] frame = track.frames.get(next);
        // The frame is written at offset, then limit and position are set so the buffer holds
        // exactly the frame, ready to read from offset. Past the last frame, -1 marks the end of
        // the stream.
        buffer.clear();
        buffer.position(offset);
        buffer.put(frame);
        buffer.limit(offset + frame.length);
        buffer.position(offset);
        return frame.length;
    }

    @Implementation
    protected long getSampleTime() {
        // Frame n starts at n × frameMicros; for example, frame 20 of 100000 µs frames starts at
        // 2000000 µs.
        return next < track.frames.size() ? next * track.frameMicros : -1;
    }

    @Implementation
    protected int getSampleFlags() {
        return MediaExtractor.SAMPLE_FLAG_SYNC;
    }

    @Implementation
    protected boolean advance() {
        next++;
        // Returns false once the cursor has moved past the last frame.
        return next < track.frames.size();
    }

    /** Every frame is a sync sample: the next one is the first frame at or after the time, the closest the nearest. */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        long round = mode == MediaExtractor.SEEK_TO_NEXT_SYNC ? track.frameMicros - 1 : track.frameMicros / 2;
        // SEEK_TO_NEXT_SYNC rounds up: with 26122 µs frames, 1000000 µs gives (1000000 + 26121) /
        // 26122 = 39, the first frame starting at or after that time. Other modes round to the
        // nearest frame. The cursor is capped at the frame count, so a seek past the end reads
        // nothing.
        next = (int) Math.min(track.frames.size(), (timeUs + round) / track.frameMicros);
    }
}
