package app.recording2;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import app.audio.AudioSettings;
import com.audioRec.R;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import callbacks.RecorderCallbackData;
import core.AppContext;
import settings.AudioEncodingType;
import app.errors.UserFacingException;
import reader.AudioReader;
import recording.RecorderState;
import recording.RecordingData;

/**
 * Recorder that passes the recorded PCM data to an AAC {@link AudioEncoder}.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AacRecorder extends PcmRecorder {
    private AudioEncoder encoder;
    private long lastTimestamp = 0;
    private int channelCount;
    private int sampleRate;

    public AacRecorder(RecordingData config) {
        super(config);
        channelCount = AudioSettings.toChannelCount(config.getChannelConfig());
        sampleRate = config.getSampleRate();
    }

    private void postErrorMessage() {
        notifyListeners(new RecorderCallbackData(5));
    }

    private void finishBaseStop() {
        super.handleStopped();
    }

    /**
     * Listeners get the error callback before notifyError runs.
     */
    private void onEncoderError(String errorMessage) {
        postErrorMessage();
        UserFacingException exception =
                new UserFacingException(new IllegalAccessException(errorMessage), "", AppContext.context.getString(R.string.encoderError));
        notifyError(exception);
        // log error to Firebase
        FirebaseCrashlytics.getInstance().recordException(exception);
    }

    @Override
    protected void createReader() {
        reader = new AudioReader(this, bufferSize);
    }

    @Override
    protected void createWriter() {
        // Data goes to the encoder, so no writer is created.
    }

    @Override
    public void finishRecording() {
    }

    /**
     * Timestamps are in microseconds. The first chunk takes the clock; later ones advance by their
     * own duration, assuming 2 bytes per sample. For example, with num 4096, 2 channels and
     * sampleRate 44100: 4096 * 1000000 / 2 / 2 / 44100 = 23219 microseconds, truncated.
     */
    @Override
    public void writeAudioData(byte[] data, int num) {
        if (lastTimestamp == 0) {
            lastTimestamp = System.nanoTime() / 1000;
        } else {
            // The long literal keeps num * 1000000 from overflowing int.
            long duration = num * 1000000L / 2 / channelCount / sampleRate;
            lastTimestamp += duration;
        }
        // Data arriving before prepare or after releaseRecorder is dropped, though lastTimestamp
        // still advances.
        if (encoder != null) {
            encoder.enqueueData(data, lastTimestamp, (long) num * 1000000L / 2 / channelCount / sampleRate);
        }
    }

    // No header is written, since the base class's writer is not used.
    @Override
    protected boolean writeWavHeader() {
        return true;
    }

    @Override
    public void abort() {
        // The encoder is aborted before the base abort. Stop handling then runs at once instead of
        // waiting for the stop listener.
        try {
            encoder.abort();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        super.abort();
        handleStopped();
    }

    @Override
    public boolean prepare(boolean append) {
        // The encoder is created whatever the base prepare returned.
        boolean prepare = super.prepare(append);
        encoder = new AudioEncoder(this, AudioEncodingType.AudioCodec.AAC, outputPath, config);
        // The base stop completes only when the encoder reports it has stopped, not in stop.
        encoder.setStopListener(() -> finishBaseStop());
        encoder.setErrorListener(errorMessage -> onEncoderError(errorMessage));
        return prepare;
    }

    @Override
    public void releaseRecorder() {
        // Clearing the encoder makes later writeAudioData calls drop their data.
        super.releaseRecorder();
        encoder = null;
    }

    @Override
    public void start(boolean append) {
        // Read before super.start, which changes state.
        boolean wasPaused = state == RecorderState.PAUSED;
        super.start(append);
        // start the encoder only when not resuming from a pause
        if (state == RecorderState.RECORDING && !wasPaused) {
            try {
                encoder.start();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                postErrorMessage();
                Bundle b = new Bundle();
                String message = AppContext.context.getString(R.string.cannotStartRecording);
                b.putString("userMessage", message);
                notifyError(new UserFacingException(1, b));
            }
        } else if (state == RecorderState.ERROR && wasPaused) {
            // A resume that failed ends the recording: the encoder drains and finishes the MP4,
            // as on stop, since the file already holds audio.
            try {
                encoder.stop();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void stop() {
        // Only the encoder stop is requested here; base stop handling finishes later through the
        // stop listener set in prepare.
        super.stop();
        try {
            encoder.stop();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean openOutputFile(boolean append) {
        createBuffer();
        // No output stream is opened here.
        return true;
    }

    @Override
    protected void createBuffer() {
        // Nothing to buffer; data goes straight to the encoder.
    }
}
