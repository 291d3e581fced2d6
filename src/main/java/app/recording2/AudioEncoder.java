/*
 * Encodes PCM chunks to AAC with an asynchronous MediaCodec and writes them into an MP4 file
 * through a MediaMuxer. enqueueData puts each chunk on a task queue. A TaskRunner thread runs the
 * tasks in order through queueInput, which waits for an input buffer offered by the codec
 * callback, reports amplitudes to the PcmRecorder and queues the data. The callback copies encoded
 * output into a queue that a MuxerLoop thread drains into the muxer. The constructor configures
 * everything, start() launches the codec and both threads, and stop() queues an end-of-stream task
 * whose sample, once muxed, releases everything. muxerLock keeps that release apart from codec and
 * muxer calls.
 */
package app.recording2;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import app.audio.AudioSettings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import settings.AudioEncodingType;
import recording.RecordingData;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class AudioEncoder {

    // region fields
    private static final int STATE_FAILED = -1;
    private static final int STATE_CONFIGURED = 1;
    private static final int STATE_STARTED = 2;
    private static final int STATE_RELEASED = 3;

    /**
     * Held by every path that releases resources (abort, the end-of-stream sample, an
     * unrecoverable codec error) and around codec and muxer calls in queueInput and
     * writeOutputSample, so no codec or muxer call can run while the release happens.
     */
    private final Object muxerLock = new Object();
    private MediaMuxer muxer;
    private AudioEncodingType.AudioCodec codecType;
    /**
     * Set on the first output format change, because the muxer accepts a track only before it is
     * started.
     */
    private boolean muxerStarted;
    /**
     * inputBuffers holds codec input buffers offered by the callback and taken by queueInput.
     * outputBuffers holds copied encoded samples waiting for the muxer thread.
     */
    private BlockingQueue<CodecBuffer> inputBuffers, outputBuffers;
    /**
     * Holds the track index returned by addTrack, which every writeSampleData call uses.
     */
    private TrackHolder trackInfo = new TrackHolder();
    private MediaCodec codec;
    /**
     * FIFO of encode tasks run one at a time on the TaskRunner thread, so PCM chunks reach the
     * codec in the order they were enqueued.
     */
    private LinkedBlockingQueue<EncodeTask> tasks;
    private MediaFormat format;
    private MuxerLoop muxerLoop;
    private volatile int state = 0;
    /**
     * Set by the end-of-stream task just before it queues. eosQueued becomes true once the flagged
     * buffer is queued, after which queueInput drops any further chunks.
     */
    private volatile boolean endOfStream;
    private ErrorListener errorListener;
    private StopListener stopListener;
    private String outputPath;
    private TaskRunner taskRunner;
    private volatile boolean eosQueued;
    private RecordingData config;
    /**
     * Timestamp of the last queued buffer. The end-of-stream buffer is stamped one frame later,
     * e.g. last chunk at 1000000 us with a frame duration of 20000 us gives 1020000 us.
     */
    private long presentationTimeUs;
    private long frameDuration;
    private PcmRecorder pcmRecorder;
    // endregion

    AudioEncoder(PcmRecorder pcmRecorder, AudioEncodingType.AudioCodec codecType, String outputPath, RecordingData config) {
        this.codecType = codecType;
        this.config = config;
        this.outputPath = outputPath;
        this.pcmRecorder = pcmRecorder;
        initCodec();
    }

    /**
     * Runs on the TaskRunner thread and blocks in take() until the codec offers an input buffer,
     * so chunks are paced by the codec. requestStop's interrupt ends that wait.
     */
    private void queueInput(final byte[] pcmBuffer, long presentationTimeUs, long frameDuration) {

        if (state != STATE_STARTED)
            return;

        CodecBuffer codecBuffer = null;
        try {
            codecBuffer = inputBuffers.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }

        // The empty end-of-stream chunk skips the amplitude step.
        if (pcmBuffer.length > 0)
            pcmRecorder.processAmplitudes(pcmBuffer);

        // Checked again because the wait in take() can last through a release. A release (abort()
        // or the end of stream) holds muxerLock, so it cannot run between this check and the codec
        // calls below.
        synchronized (muxerLock) {
            if (state != STATE_STARTED)
                return;

            // clear() resets position and limit, so the chunk is copied from offset 0 and its
            // length matches what is queued below.
            codecBuffer.buffer.clear();
            try {
                codecBuffer.buffer.put(pcmBuffer);
            } catch (IllegalStateException ise) {
                // While still started, the taken buffer is handed back empty and the chunk is
                // retried; the recursive call waits in take() for a fresh buffer.
                if (state == STATE_STARTED) {
                    //reOffer
                    codec.queueInputBuffer(codecBuffer.index, 0, 0, 0, 0);
                    queueInput(pcmBuffer, presentationTimeUs, frameDuration);
                }
                return;
            }

            if (this.eosQueued) return;

            // Only the end-of-stream task reaches here with endOfStream true. Its buffer gets the
            // end-of-stream flag and the previous timestamp plus one frame, instead of the
            // timestamp it carries.
            int bufferFlags = endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0;
            this.eosQueued = endOfStream;
            this.presentationTimeUs = endOfStream ? this.presentationTimeUs + frameDuration : presentationTimeUs;
            this.frameDuration = frameDuration;

            // Queues exactly pcmBuffer.length bytes from offset 0; for the end-of-stream task that
            // is zero bytes.
            codec.queueInputBuffer(codecBuffer.index, 0, pcmBuffer.length, this.presentationTimeUs, bufferFlags);
        }

        if (endOfStream)
            Log.d(AudioEncoder.class.getSimpleName(), "Written the end of stream with " + this.presentationTimeUs);

    }

    /**
     * Runs in a loop on the MuxerLoop thread. The one-second poll timeout lets the loop re-check
     * its stop flag even when no output arrives.
     */
    private void writeOutputSample() {

        CodecBuffer codecBuffer;

        try {
            codecBuffer = outputBuffers.poll(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }

        // The muxer is null when its creation failed or after a release.
        if (codecBuffer == null || muxer == null)
            return;

        // Narrows the buffer to the range that BufferInfo describes, from offset to offset plus
        // size, which is the span writeSampleData reads.
        codecBuffer.buffer.position(codecBuffer.info.offset);
        codecBuffer.buffer.limit(codecBuffer.info.offset + codecBuffer.info.size);

        synchronized (muxerLock) {
            // Checked again under the lock: abort() may have released the muxer since.
            if (muxer == null)
                return;
            try {
                muxer.writeSampleData(trackInfo.trackIndex, codecBuffer.buffer, codecBuffer.info);
            } catch (IllegalStateException exception) {
                Log.e(AudioEncoder.class.getSimpleName(), exception.getMessage(), exception);
            }

            // The end-of-stream sample is the last one. Releasing here, still under muxerLock,
            // finishes the file and also stops this muxer thread's own loop once this call
            // returns.
            if (ByteBuffers.hasFlags(codecBuffer.info.flags, MediaCodec.BUFFER_FLAG_END_OF_STREAM)) {
                Log.e(AudioEncoder.class.getSimpleName(), "end of stream reached");
                releaseResources();
            }
        }
    }

    /**
     * Sets RELEASED first so callbacks, queueInput and enqueueData stop accepting work. It then
     * stops both threads, stops and releases the muxer (which finishes the MP4) and the codec, and
     * drops the queues, before calling the stop listener. Each step has its own catch, so one
     * failure does not skip the rest. Callers hold muxerLock.
     */
    private void releaseResources() {

        Log.e(AudioEncoder.class.getSimpleName(), "stopping muxer and codec");
        state = STATE_RELEASED;

        try {
            taskRunner.requestStop();
        } catch (Exception e) {
            Log.e(AudioEncoder.class.getSimpleName(), e.getMessage(), e);
        }
        try {
            muxerLoop.requestStop();
        } catch (Exception e) {
            Log.e(AudioEncoder.class.getSimpleName(), e.getMessage(), e);
        }
        if (muxer != null) {
            try {
                muxer.stop();
            } catch (Exception e) {
                Log.e(AudioEncoder.class.getSimpleName(), e.getMessage(), e);
            }
            try {
                muxer.release();
            } catch (Exception e) {
                Log.e(AudioEncoder.class.getSimpleName(), e.getMessage(), e);
            }
        }
        muxer = null;
        try {
            codec.stop();
        } catch (Exception e) {
            Log.e(AudioEncoder.class.getSimpleName(), e.getMessage(), e);
        }
        try {
            codec.release();
        } catch (Exception e) {
            Log.e(AudioEncoder.class.getSimpleName(), e.getMessage(), e);
        }
        codec = null;

        tasks.clear();
        tasks = null;

        outputBuffers.clear();
        outputBuffers = null;

        if (stopListener != null)
            stopListener.onFinished();
    }

    /**
     * Queues an empty buffer flagged as end of stream, using the last timestamp and frame
     * duration. It waits for a free input buffer on the encoder's task thread, behind the pending
     * audio: the caller's thread (where the codec's callbacks arrive) must not block on it.
     */
    private void signalEndOfStream() {
        tasks.add(new EncodeTask(this, new byte[0], presentationTimeUs, frameDuration) {
            @Override
            public void run() {
                // endOfStream is set only when this task runs, so chunks queued ahead of it are
                // still encoded as ordinary data.
                endOfStream = true;
                super.run();
            }
        });
        Log.d(AudioEncoder.class.getSimpleName(), "is stopping...");
    }

    private void initCodec() {

        // Only AAC gets a MIME type here. The format takes the sample rate and channel count from
        // the config, uses the AAC LC profile and targets 128000 bit/s.
        String mime = null;
        if (codecType == AudioEncodingType.AudioCodec.AAC)
            mime = MediaFormat.MIMETYPE_AUDIO_AAC;

        format = MediaFormat.createAudioFormat(mime, config.getSampleRate(), AudioSettings.toChannelCount(config.getChannelConfig()));
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128 * 1000);
        // Each codec input buffer must hold a whole PCM chunk, which is up to the recorder's buffer
        // size; at least 16384 bytes are asked for.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, Math.max(8192 * 2, pcmRecorder.bufferSize));

        try {
            codec = MediaCodec.createEncoderByType(mime);
        } catch (IllegalArgumentException | IOException iae) {
            Log.e(AudioEncoder.class.getSimpleName(), iae.getMessage(), iae);
            FirebaseCrashlytics.getInstance().recordException(iae);
            state = STATE_FAILED;
            return;
        }
        // The callback is set before configure, as MediaCodec requires for asynchronous mode.
        codec.setCallback(new CodecCallback());
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        // The runnables are created here but their threads start only in start(), after the codec
        // has started.
        muxerLoop = new MuxerLoop(this);
        taskRunner = new TaskRunner();

        muxerStarted = false;
        // A muxer failure below turns this into FAILED, so start() refuses to start.
        state = STATE_CONFIGURED;

        try {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException ioe) {
            Log.e(AudioEncoder.class.getSimpleName(), ioe.getMessage(), ioe);
            FirebaseCrashlytics.getInstance().recordException(ioe);
            state = STATE_FAILED;
        }

        // The queues are created even after a muxer failure.
        inputBuffers = new LinkedBlockingQueue<>();
        outputBuffers = new LinkedBlockingQueue<>();
        tasks = new LinkedBlockingQueue<>();
    }

    void abort() throws IllegalAccessException {
        // Aborting is allowed only while started.
        if (this.state != STATE_STARTED) {
            IllegalAccessException iae = new IllegalAccessException("Attempt to abort the encoder on a bad state (!= STATE_STARTED)");
            FirebaseCrashlytics.getInstance().recordException(iae);
            throw iae;
        }
        synchronized (muxerLock) {
            // The stop listener is cleared before releasing, so onFinished is not called for an
            // aborted recording.
            stopListener = null;
            releaseResources();
        }
    }

    /**
     * Does not block and ignores data unless started. The array is kept by reference until its
     * task runs, so the caller must not overwrite it before then.
     */
    void enqueueData(byte[] pcmBuffer, long presentationTimeUs, long frameDuration) {
        if (state != STATE_STARTED)
            return;
        EncodeTask encodeTask = new EncodeTask(this, pcmBuffer, presentationTimeUs, frameDuration);
        tasks.add(encodeTask);
    }

    void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    void setStopListener(StopListener stopListener) {
        this.stopListener = stopListener;
    }

    void start() throws IllegalAccessException {
        if (this.state != STATE_CONFIGURED)
            throw new IllegalAccessException("Attempt to start audioEncoder in a bad state (!= STATE_CONFIGURED) ");

        // STARTED is set before codec.start() because the codec callbacks drop every buffer unless
        // the state is STARTED, and they can fire as soon as the codec starts.
        this.state = STATE_STARTED;
        try {
            codec.start();
        } catch (Exception e) {
            Log.e(AudioEncoder.class.getSimpleName(), e.getMessage(), e);
            if (errorListener != null)
                errorListener.onError(e.getMessage());
            state = STATE_FAILED;
            return;
        }
        // The threads are started only after the codec started; on failure the state becomes
        // FAILED and the error listener is told.
        new Thread(taskRunner).start();
        new Thread(muxerLoop).start();
    }

    /**
     * Does not release anything itself. The release happens later on the muxer thread when the
     * end-of-stream sample is written, and that is when the stop listener fires.
     */
    void stop() throws IllegalAccessException {
        if (this.state != STATE_STARTED) {
            IllegalAccessException iae = new IllegalAccessException("Attempt to stop the encoder on a bad state (!= STATE_STARTED)");
            FirebaseCrashlytics.getInstance().recordException(iae);
            throw iae;
        }
        signalEndOfStream();
    }

    /**
     * A PCM chunk with its timestamp and duration. encode() drops the data reference once the
     * chunk has been handed to queueInput.
     */
    private static class EncodeTask implements Runnable {

        private AudioEncoder owner;
        private byte[] data;
        private long timeUs;
        private long duration;
        private boolean pending;

        EncodeTask(AudioEncoder owner, byte[] pcmBuffer, long presentationTimeUs, long frameDuration) {
            this.owner = owner;
            this.data = pcmBuffer;
            this.timeUs = presentationTimeUs;
            this.duration = frameDuration;
            this.pending = true;
        }

        private void encode() {
            owner.queueInput(data, timeUs, duration);
            this.data = null;
        }

        @Override
        public void run() {
            if (!pending) return;
            encode();
        }
    }

    /**
     * Input buffers carry no BufferInfo. Output buffers carry the codec's info, which gives
     * offset, size, timestamp and flags for writeSampleData.
     */
    private static class CodecBuffer {
        private final MediaCodec.BufferInfo info;
        private ByteBuffer buffer;
        private int index;

        CodecBuffer(ByteBuffer buffer, int index) {
            this(buffer, index, null);
        }

        CodecBuffer(ByteBuffer buffer, int index, MediaCodec.BufferInfo info) {
            this.buffer = buffer;
            this.index = index;
            this.info = info;
        }
    }

    class TrackHolder {
        int trackIndex = 0;
    }

    interface ErrorListener {
        void onError(String message);
    }

    interface StopListener {
        void onFinished();
    }

    /**
     * A second run() returns at once because of the started flag. Otherwise the loop keeps writing
     * samples until requestStop is called.
     */
    private static class MuxerLoop implements Runnable {

        private AudioEncoder owner;
        private volatile boolean started;
        private boolean stopRequested;

        MuxerLoop(AudioEncoder owner) {
            this.owner = owner;
        }

        public void requestStop() {
            this.stopRequested = true;
        }

        @Override
        public void run() {
            if (started)
                return;

            started = true;
            while (!stopRequested)
                owner.writeOutputSample();
        }
    }

    private class TaskRunner implements Runnable {

        private volatile boolean stopRequested;
        private volatile Thread thread;

        public void requestStop() {
            stopRequested = true;
            // Wakes the runner from take(), or from a wait for an input buffer, so it sees the flag.
            if (thread != null)
                thread.interrupt();
        }

        @Override
        public void run() {
            thread = Thread.currentThread();
            // The stop flag is checked between tasks; requestStop interrupts a take() that waits
            // for a task.
            while (!stopRequested) {
                try {
                    tasks.take().run();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class CodecCallback extends MediaCodec.Callback {

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {

            Log.e(AudioEncoder.class.getSimpleName(), e.getMessage(), e);

            // Errors after a release or failure are only logged.
            if (state != STATE_STARTED)
                return;

            if (e.isRecoverable()) {
                // A recoverable error restarts the same codec with the same format and callback.
                codec.stop();
                // The restarted codec offers its input buffers anew; the indexes offered before
                // are no longer valid.
                inputBuffers.clear();
                AudioEncoder.this.codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                AudioEncoder.this.codec.start();
            } else {
                // The codec takes no more input, so no end of stream could reach the muxer: the
                // muxer (finishing the MP4) and the codec are released here, then the state is
                // marked FAILED.
                synchronized (muxerLock) {
                    releaseResources();
                }
                state = STATE_FAILED;
                if (errorListener != null)
                    errorListener.onError(e.getMessage());
            }
        }

        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {

            // Buffers offered before start or after release are ignored, so queueInput never gets
            // a buffer from a stopped codec.
            if (state != STATE_STARTED)
                return;

            ByteBuffer inputBuffer = null;
            try {
                inputBuffer = codec.getInputBuffer(index);
            } catch (Exception e) {
                Log.e(AudioEncoder.class.getSimpleName(), e.getMessage(), e);
                FirebaseCrashlytics.getInstance().recordException(e);
                return;
            }
            CodecBuffer codecBuffer = new CodecBuffer(inputBuffer, index);
            inputBuffers.add(codecBuffer);
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {

            if (state != STATE_STARTED)
                return;

            ByteBuffer encodedData;
            try {
                encodedData = codec.getOutputBuffer(index);
            } catch (Exception ise) {
                Log.e(AudioEncoder.class.getSimpleName(), ise.getMessage(), ise);
                return;
            }

            if (encodedData == null)
                return;
            try {
                // The data is copied before the output buffer is released, because the codec may
                // reuse that buffer as soon as it is released.
                ByteBuffer buffer = ByteBuffers.copyBuffer(encodedData);
                AudioEncoder.this.codec.releaseOutputBuffer(index, false);

                // Codec-config buffers are skipped, since the format passed to addTrack already
                // carries that data. One that also carries the end-of-stream flag is kept so the
                // muxer thread still sees the end.
                if (!ByteBuffers.hasFlags(info.flags, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
                        || ByteBuffers.hasFlags(info.flags, MediaCodec.BUFFER_FLAG_END_OF_STREAM)) {
                    CodecBuffer codecBuffer = new CodecBuffer(buffer, index, info);
                    outputBuffers.add(codecBuffer);
                }
            } catch (IllegalStateException exception) {
                Log.e(AudioEncoder.class.getSimpleName(), exception.getMessage(), exception);
            }
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            // Only the first format change adds the single track and starts the muxer; any later
            // change is only logged and reported.
            if (!muxerStarted && muxer != null) {
                muxerStarted = true;
                trackInfo.trackIndex = muxer.addTrack(format);
                Log.d(AudioEncoder.class.getSimpleName(), "muxer started");
                muxer.start();
            } else {
                Log.e(AudioEncoder.class.getSimpleName(), "format changed after muxer started");
                FirebaseCrashlytics.getInstance().recordException(new IllegalAccessException("format changed after muxer started"));
            }
        }
    }
}
