/*
 * Cuts an audio recording into a new file at info.path on a worker thread, choosing the method by
 * recording type. WAV files are copied as bytes after the header. MP4 files on API 18 and later go
 * sample by sample from MediaExtractor to MediaMuxer. MP3 files, and MP4 files on older API
 * levels, are rewritten through AudioReader. Imported recordings have each extracted sample's
 * bytes written back to back. The worker and caller threads share the volatile running and
 * cancelled flags: cancel sets cancelled, the copy loops poll it, and each trim method clears
 * running when it returns and reports through the shared listener.
 */
package app.trim;

import app.audio.Analytics;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import app.audio2.PcmAudioUtil;
import recording.RecordingInfo;
import app.recording.ui.TrimListener;
import app.recording3.ImportedRecording;
import app.recording3.Mp3Recording;
import app.recording3.Mp4Recording;
import app.recording3.WavRecording;
import app.soundfile.AudioReader;
import app.soundfile.TimeConverter;

/**
 * Singleton that runs one trim at a time on a background thread and reports progress and outcome
 * through the current TrimListener. info.cutOut means the range from startMillis to endMillis is
 * cut out; otherwise only that range is kept.
 */
public class TrimManager {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static TrimManager instance = new TrimManager();

    /**
     * Set true on the worker thread and cleared by the trim methods as they return; isRunning
     * exposes it, but startTrim does not consult it.
     */
    private volatile boolean running;
    /**
     * Written by cancel from another thread and polled by the copy loops; the paths that act on it
     * set it back to false.
     */
    private volatile boolean cancelled;

    /**
     * Not volatile; every callback site checks it for null first, since it may be unset.
     */
    private TrimListener listener;

    private TrimManager() {
    }

    public static TrimManager getInstance() {
        return instance;
    }

    boolean isRunning() {
        return running;
    }

    /**
     * Replaces the receiver for later callbacks of a trim already under way, because the worker
     * reads this field at each callback.
     */
    public void setListener(TrimListener listener) {
        this.listener = listener;
    }

    /**
     * The cancel flag is cleared on the caller's thread before the worker starts, so a cancel left
     * from an earlier trim cannot stop this one. MP4 is routed by API level in both branches. A
     * recording matching no branch gets no callback and leaves running true.
     */
    public void startTrim(TrimInfo info, TrimListener listener) {
        cancelled = false;
        this.listener = listener;
        new Thread() {
            @Override
            public void run() {
                // Set on the worker, so isRunning can still read false just after startTrim
                // returns.
                running = true;
                if (info.recording instanceof WavRecording) {
                    trimWav(info);
                } else if ((info.recording instanceof Mp4Recording)
                        && (Analytics.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2))) {
                    trimWithMuxer(info);
                } else if ((info.recording instanceof Mp3Recording)
                           || ((info.recording instanceof Mp4Recording)
                               && (!Analytics.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2)))) {
                    trimMp3(info);
                } else if (info.recording instanceof ImportedRecording) {
                    trimRawPcm(info);
                }
            }
        }.start();
    }

    /**
     * Only raises the flag; the worker sees it at its next loop check or progress callback, then
     * removes the output and calls onCancel.
     */
    void cancel() {
        this.cancelled = true;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void trimWithMuxer(TrimInfo info) {
        // Extractor sample times are in microseconds; for example, 1500 ms becomes 1,500,000 µs.
        final long startTime = info.startMillis * 1000L;
        final long endTime = info.endMillis * 1000L;

        MediaMuxer muxer = null;
        try {
            // Creating the muxer opens the output at info.path; on IOException muxer stays null
            // and the check below reports onError.
            muxer = new MediaMuxer(info.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (null == muxer) {
            Log.e("TrimManager", "Muxer is null - will call onError()");
            if (null != listener) {
                listener.onError();
            }
            running = false;
            return;
        }

        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(info.recording.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            if (null != listener) {
                listener.onError();
            }
            running = false;
            return;
        }
        MediaFormat format = null;

        // Takes the first audio track. If none is audio, format holds the last track's format and
        // no track is selected; format stays null only for a file with no tracks.
        final int trackCount = extractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            format = extractor.getTrackFormat(i);
            if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                extractor.selectTrack(i);
                break;
            }
        }
        if (null == format) {
            Log.e("TrimManager", "extracted format is null - will call onError()");
            if (null != listener) {
                listener.onError();
            }
            running = false;
            return;
        }

        boolean done = false;
        // MediaMuxer needs every addTrack before start and start before any writeSampleData, so
        // this order must stay.
        int writtenTrackIndex = muxer.addTrack(format);
        // Each readSampleData call fills the buffer from offset 0 with one whole sample, so it
        // must be at least as large as the biggest sample.
        ByteBuffer buffer = ByteBuffer.allocate(256 * 1024);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        muxer.start();

        // When cutting from zero, everything before the end is dropped, so reading starts at the
        // first sync sample at or after it. A cut starting later reads from the file start.
        if (info.cutOut) {
            if (startTime == 0) {
                extractor.seekTo(endTime, MediaExtractor.SEEK_TO_NEXT_SYNC);
            }
        } else {
            // Keep mode seeks to the first sync sample at or after startTime.
            extractor.seekTo(startTime, MediaExtractor.SEEK_TO_NEXT_SYNC);
        }

        // Ends at end of stream, on cancel, or through the keep-mode break below.
        while (!done && !cancelled) {
            bufferInfo.offset = 0;
            bufferInfo.size = extractor.readSampleData(buffer, bufferInfo.offset);
            // A negative size means no samples are left.
            if (bufferInfo.size < 0) {
                bufferInfo.size = 0;
                done = true;
            } else {
                bufferInfo.presentationTimeUs = extractor.getSampleTime();
                // A sample inside the cut range is not written or advanced. The extractor jumps
                // to the first sync sample at or after the end and the loop reads again from there.
                if (info.cutOut
                    && bufferInfo.presentationTimeUs >= startTime
                    && bufferInfo.presentationTimeUs < endTime) {
                    extractor.seekTo(endTime,
                            MediaExtractor.SEEK_TO_NEXT_SYNC);
                } else {
                    bufferInfo.flags = extractor.getSampleFlags();
                    muxer.writeSampleData(writtenTrackIndex, buffer, bufferInfo);
                    extractor.advance();

                    // Keep mode stops before the first sample at or past the end.
                    if (!info.cutOut) {
                        if (extractor.getSampleTime() >= endTime) {
                            break;
                        }
                    }

                    if (listener != null) {
                        // Progress for keep mode from 2000 to 10000 ms with a sample at 6,000,000
                        // µs is (6,000,000 − 2,000,000) × 100 / 10,000,000 = 40.
                        listener.onProgress(((bufferInfo.presentationTimeUs - startTime) * 100) / endTime);
                    }
                }
            }
        }

        // The muxer is stopped and released before any outcome is reported, so the output is
        // finalized when onFinished or onCancel fires.
        muxer.stop();
        muxer.release();

        // A cancelled run removes the finished-but-partial output and rearms the flag before
        // reporting.
        if (cancelled) {
            cancelled = false;
            new File(info.path).delete();
            if (listener != null) {
                listener.onCancel();
            }
        } else {
            if (listener != null) {
                listener.onFinished();
            }
        }
        running = false;
    }

    /**
     * AudioReader reports progress through the callback while it opens the file. Once cancelled is
     * set, the callback returns false and calls onCancel on each call instead of forwarding
     * progress.
     */
    private void trimMp3(TrimInfo info) {
        AudioReader reader = null;
        try {
            reader = AudioReader.open(info.recording.getFile().getAbsolutePath(), new AudioReader.ProgressCallback() {
                @Override
                public boolean onProgress(double progress) {
                    if (null != listener && !cancelled) {
                        listener.onProgress(progress * 100);
                    } else {
                        if (null != listener) {
                            listener.onCancel();
                        }
                    }
                    return !cancelled;
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The reader is null only when open threw.
        if (null == reader) {
            if (null != listener) {
                listener.onError();
            }
            running = false;
            return;
        }

        // Handles a cancel raised while the reader was opening.
        if (cancelled) {
            cancelled = false;
            if (listener != null) {
                listener.onCancel();
            }
            running = false;
            return;
        }

        final int sampleRate = reader.getSampleRate();
        final int nrChannels = reader.getChannelCount();

        // Integer division truncates to whole seconds before conversion; for example, 2999 ms
        // becomes 2. Keep mode writes the start-to-end segment; cut mode writes what comes before
        // the start, then appends what follows the end.
        final int startSample = TimeConverter.toSampleIndex(info.startMillis / 1000, sampleRate, nrChannels);
        final int endSample = TimeConverter.toSampleIndex((info.endMillis / 1000), sampleRate, nrChannels);
        final int length = endSample - startSample;
        try {
            if (!info.cutOut) {
                reader.writeSegment(new File(info.path), startSample, length, false);
            } else {
                // Cut from 0 to 5 s: startSample is 0, so this head write is skipped and only the
                // tail from endSample is written, with the last argument false. With a later
                // start, the head is written first and the tail call passes true.
                if (startSample > 0) {
                    reader.writeSegment(new File(info.path), 0, startSample, false);
                }
                // When the cut starts after zero and reaches the last sample, there is no tail and
                // only the head is kept.
                if (startSample == 0 || endSample < reader.getSampleCount()) {
                    reader.writeSegment(new File(info.path), endSample, reader.getSampleCount() - endSample, startSample > 0);
                }
            }
            // Progress is forced to 100 only after every write has returned without an exception.
            if (null != listener) {
                listener.onProgress(100.0);
                listener.onFinished();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (null != listener) {
                listener.onError();
            }
        }
        running = false;
    }

    /**
     * Writes each selected sample's bytes straight into a plain stream with no container, using
     * the same seek and cut rules as trimWithMuxer.
     */
    private void trimRawPcm(TrimInfo info) {
        final long startTime = info.startMillis * 1000L;
        final long endTime = info.endMillis * 1000L;

        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(info.recording.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            if (null != listener) {
                listener.onError();
            }
            running = false;
            return;
        }
        MediaFormat format = null;

        final int trackCount = extractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            format = extractor.getTrackFormat(i);
            if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                extractor.selectTrack(i);
                break;
            }
        }
        if (null == format) {
            Log.e("TrimManager", "extracted format is null - will call onError()");
            if (null != listener) {
                listener.onError();
            }
            running = false;
            return;
        }

        boolean done = false;
        ByteBuffer buffer = ByteBuffer.allocate(256 * 1024);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        if (info.cutOut) {
            if (startTime == 0) {
                extractor.seekTo(endTime, MediaExtractor.SEEK_TO_NEXT_SYNC);
            }
        } else {
            extractor.seekTo(startTime, MediaExtractor.SEEK_TO_NEXT_SYNC);
        }

        // Opening a FileOutputStream creates or truncates the destination.
        final File destinationFile = new File(info.path);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(destinationFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            if (null != listener) {
                listener.onError();
            }
            running = false;
            return;
        }

        while (!done && !cancelled) {
            bufferInfo.offset = 0;
            bufferInfo.size = extractor.readSampleData(buffer, bufferInfo.offset);
            if (bufferInfo.size < 0) {
                bufferInfo.size = 0;
                done = true;
            } else {
                bufferInfo.presentationTimeUs = extractor.getSampleTime();
                if (info.cutOut
                        && bufferInfo.presentationTimeUs >= startTime
                        && bufferInfo.presentationTimeUs < endTime) {
                    extractor.seekTo(endTime,
                            MediaExtractor.SEEK_TO_NEXT_SYNC);
                } else {
                    // write

                    try {
                        // buffer.array() is valid because ByteBuffer.allocate gives a heap buffer,
                        // and only the bytes of the current sample are written.
                        fos.write(buffer.array(), bufferInfo.offset, bufferInfo.size);
                    } catch (IOException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                        if (null != listener) {
                            listener.onError();
                            try {
                                fos.close();
                            } catch (IOException ioException) {
                                ioException.printStackTrace();
                            }
                        }
                        // A write failure returns here after onError without deleting what was
                        // already written.
                        running = false;
                        return;
                    }
                    extractor.advance();

                    if (!info.cutOut) {
                        if (extractor.getSampleTime() >= endTime) {
                            break;
                        }
                    }

                    if (listener != null) {
                        listener.onProgress(((bufferInfo.presentationTimeUs - startTime) * 100) / endTime);
                    }
                }
            }
        }
        if (cancelled) {
            cancelled = false;
            new File(info.path).delete();
            if (listener != null) {
                listener.onCancel();
            }
        } else {
            if (listener != null) {
                listener.onFinished();
            }
        }

        try {
            // The stream is closed after the outcome is reported, whichever branch ran.
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        running = false;
    }

    /**
     * Copies the first 44 bytes as the header, then the kept byte range of the body, then has
     * PcmAudioUtil finalize the header with the body length that was actually written.
     */
    private void trimWav(TrimInfo info) {
        final File destinationFile = new File(info.path);
        boolean success = false;
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(info.recording.getFile());
            out = new FileOutputStream(destinationFile);

            // Read the WAV header and copy it to the new file.
            final int wavHeaderSize = 44;
            byte[] wavHeader = new byte[wavHeaderSize];
            int numRead = in.read(wavHeader);
            // Returning inside try still runs the finally block, which reports onCancel or onError
            // and deletes the destination.
            if (numRead != wavHeaderSize || cancelled) {
                in.close();
                out.close();
                running = false;
                if (numRead != wavHeaderSize) {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Trim - could not wav header file!"));
                }
                return;
            }
            out.write(wavHeader);

            final RecordingInfo infoWAV = info.recording.getInfo();
            // trim given start and end relative to wav recorded SR, number of channels and sizeof short
            final int startSecond = (int)Math.floor(info.startMillis/1000);
            final int endSecond = (int)Math.ceil(info.endMillis/1000);

            int durationInSeconds = endSecond - startSecond;
            // Cut mode keeps the rest of the recording; for example, cutting 10 to 20 s from a 60
            // s recording leaves 50.
            if (info.cutOut) {
                durationInSeconds = (int) (infoWAV.getDurationMillis() / 1000) - durationInSeconds;
            }
            // This return also goes through finally, which reports onError, or onCancel if
            // cancelled is set, and deletes the destination.
            if (durationInSeconds <= 0) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("Trim - trim for duration < 0?"));
                return;
            }
            final int nrChannels = infoWAV.getChannelCount();
            // Bytes per second of 16-bit PCM. For example, stereo at
            // 44100 Hz gives 2 × 44100 × 2 = 176,400.
            final int bytesPerSecond = nrChannels /* channel per sample */ *
                    infoWAV.getSampleRate() /* nr of samples in one second */
                    * Short.SIZE / 8;

            final int BUFFER_SIZE = 16384;
            byte[] buffer = new byte[BUFFER_SIZE];

            // Byte offsets into the body; at 176,400 B/s, 10 s gives 1,764,000.
            final int byteStartPosition = bytesPerSecond * startSecond;
            final int byteEndPosition = bytesPerSecond * endSecond;
            long skipSize;

            // Keep mode skips to the start; a cut from zero skips past the cut; a later cut starts
            // at the beginning of the body and jumps over the cut inside the loop.
            if (!info.cutOut) {
                skipSize = byteStartPosition;
            } else {
                if (startSecond == 0) {
                    // A cut from zero skips the cut span. For example, a cut from 0 to 10 s at
                    // 176,400 B/s skips 1,764,000 bytes.
                    skipSize = bytesPerSecond * endSecond;
                } else {
                    skipSize = 0;
                }
            }
            in.skip(skipSize);

            // In cut mode the budget is the recording's sample data less the cut span's bytes.
            final long dataSize = in.getChannel().size() - wavHeaderSize;
            // For 60 s of stereo at 44100 Hz (10,584,000 bytes) with a cut from 10 to 20 s, the
            // budget is 10,584,000 − (3,528,000 − 1,764,000) = 8,820,000. For a cut from zero,
            // byteStartPosition is 0, so the budget is the bytes after the skipped span.
            long numBytesRemaining = info.cutOut
                    ? dataSize - (Math.min(byteEndPosition, dataSize) - byteStartPosition)
                    : durationInSeconds * bytesPerSecond;
            final long numBytesTotal = numBytesRemaining;
            long dataLength = 0;

            // The read runs before the remaining check; once the budget is 0, the read asks for
            // zero bytes and the numBytesRemaining test ends the loop.
            while ((numRead = in.read(buffer, 0, (int)Math.min(numBytesRemaining, BUFFER_SIZE))) != -1 && numBytesRemaining > 0 && !cancelled){
                if (info.cutOut) {
                    // skip over the cut-out section
                    if (in.getChannel().position() >= wavHeaderSize + byteStartPosition
                        && dataLength < byteStartPosition) {
                        // The read that reaches the cut start keeps only the bytes before it, and
                        // reading goes on from the cut end.
                        numRead = (int) (byteStartPosition - dataLength);
                        in.getChannel().position(wavHeaderSize + byteEndPosition);
                    }
                }
                if (null != listener) {
                    // Progress is computed before this chunk is subtracted, so the first report is
                    // 0.
                    listener.onProgress(100 - ((numBytesRemaining * 100) / (numBytesTotal)));
                }
                numBytesRemaining -= numRead;
                dataLength += numRead;
                out.write(buffer, 0, numRead);
            }

            // dataLength counts only body bytes written after the 44-byte header.
            PcmAudioUtil.finalizeWavHeader(out, dataLength);


            success = true;
            in.close();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            // success is checked before cancelled when choosing the callback.
            if (null != listener) {
                if (success) {
                    listener.onFinished();
                } else if (cancelled) {
                    listener.onCancel();
                } else {
                    listener.onError();
                }
            }
            running = false;
            // Any failure or cancel removes the output and rearms the flag for the next trim.
            if (cancelled || !success) {
                cancelled = false;
                destinationFile.delete();
            }
        }
    }


    /**
     * Closes a possibly null stream and only logs an IOException, so the finally block can still
     * report an outcome after a stream was already closed.
     */
    private static void closeQuietly(java.io.Closeable stream) {
        if (stream == null) return;
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
