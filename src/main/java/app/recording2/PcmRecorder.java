/*
 * Records 16-bit PCM from an AudioRecord into a WAV file and drives the recorder state machine.
 * prepare() moves UNINITIALIZED to READY: it sizes the buffer, creates the AudioRecord, opens the
 * output, writes a header or measures the existing audio, and attaches optional effects. start()
 * then runs a ReaderTask and a WriterTask on their own threads; both share a RingBuffer and call
 * back into this object. pause(), stop() and abort() only change the state and wake a paused
 * writer. finishRecording() patches the header length from bytesWritten, closes the stream and
 * reports the file or the abort.
 */
package app.recording2;

import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.audio.Analytics;
import app.audio.AudioSettings;
import app.audio2.AudioConfigFactory;
import app.audio2.BufferSizeUtil;
import app.audio2.PcmAudioUtil;
import app.errors.UserFacingException;
import com.audioRec.R;
import tasks.ReaderTask;
import tasks.WriterTask;
import buffers.AudioBuffer;
import buffers.RingBuffer;
import recording.Amplitudes;
import recording.AnalyticsEvent;
import recording.RecorderState;
import recording.RecordingData;
import callbacks.FileMessage;
import callbacks.RecorderCallbackData;
import callbacks.RecorderDataCallback;
import core.AppContext;
import preferences.AppPreferences;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class PcmRecorder extends AbstractRecorder {
    
    private static final String TAG = "PCMRecorder";

	/**
	 * Created in prepare() and released by releaseAudioRecord(), which also resets the state to
	 * UNINITIALIZED so prepare() can run again.
	 */
	private AudioRecord audioRecord;
	/**
	 * Byte size used for the AudioRecord, the buffered stream, both tasks and a third of the ring
	 * buffer; checkBufferSize() sets it, then the size createRecorder reports replaces it.
	 */
	protected int bufferSize;
	/**
	 * A new reader is built on every start(), including a resume; the writer is built only on a
	 * fresh start and is woken, not rebuilt, on resume.
	 */
	protected ReaderTask reader;
	protected WriterTask writer;
	private FileOutputStream fileOutput;
	private BufferedOutputStream bufferedOutput;
    /**
     * Shared by the reader and writer; it is created when the output file opens, so prepare() must
     * succeed before start() can build the tasks.
     */
    private AudioBuffer buffer;
    /**
     * PCM byte count for the header: loaded from the existing file when appending, grown by
     * addBytes() and written into the header by finishFile().
     */
    private long bytesWritten;
    /**
     * Handed only to the writer; this class never synchronizes on it itself.
     */
    private Object lock = new Object();

    public PcmRecorder(RecordingData recordingData) {
        super(recordingData);
    }

    /**
     * Returns whether a recorder existed, which lets prepare() log a leftover instance; the
     * UNINITIALIZED reset happens only in that case.
     */
    private boolean releaseAudioRecord() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
            setState(RecorderState.UNINITIALIZED);
            return true;
		}
		return false;
	}

    private void postErrorMessage() {
        notifyListeners(new RecorderCallbackData(5));
    }

    /**
     * Tries the size computed for config, then the minimum size for a default config from
     * AudioConfigFactory; an exception in that fallback is only printed and leaves the first value
     * to be checked again. Only when the final value is invalid does it set ERROR, log an
     * analytics event and report the buffer size error.
     */
    private boolean checkBufferSize() {
        bufferSize = BufferSizeUtil.findBufferSize(config);
        if (!BufferSizeUtil.isValidBufferSize(bufferSize)) {
            try {
                bufferSize = BufferSizeUtil.minBufferSize(new AudioConfigFactory().createConfig());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (BufferSizeUtil.isValidBufferSize(bufferSize)) {
            return true;
        }

        Analytics.logEvent(new AnalyticsEvent("error", "high", TAG + ".BUFFER_SIZE_ERROR"));
        Log.e(TAG, TAG + ".BUFFER_SIZE_ERROR");
        setState(RecorderState.ERROR);
        Exception ex = new Exception("");
        notifyError(new UserFacingException(ex, ex.getMessage(), AppContext.context.getString(R.string.bufferSizeError)));
        return false;
    }

	/**
	 * Guards a fresh start(): any state other than READY records a Crashlytics exception, sets
	 * ERROR, notifies listeners and the error path, and returns false.
	 */
	private boolean checkReadyState() {
		if (RecorderState.READY != state) {
			Log.e(getClass().getName(), "start() called on illegal state");
			FirebaseCrashlytics.getInstance().recordException(new IllegalAccessException("start() called on illegal state"));
			setState(RecorderState.ERROR);
            postErrorMessage();
            Bundle b = new Bundle();
            b.putString("userMessage", AppContext.context.getString(R.string.recorderNotReady));
			notifyError(new UserFacingException(1, b));
			return false;
		}
		return true;
	}

    /**
     * ERROR is logged at error level and every other state at info level, so failures stand out in
     * the log.
     */
    private void setState(RecorderState state) {
        this.state = state;
        if (RecorderState.ERROR == state) {
            Log.e(TAG, "State: " + state);
        } else {
            Log.i(TAG, "State: " + state);
        }
    }

    /**
     * The header is finalized after stop(), that is, in STOPPED, and after a resume that failed,
     * in ERROR. After an abort the header keeps the values written in prepare().
     */
    public void finishRecording() {
        if (state == RecorderState.STOPPED || state == RecorderState.ERROR) {
            finishFile();
        }
        // Closing the BufferedOutputStream also closes the fileOutput it wraps; finishFile() has
        // already run through its own descriptor.
        try {
            bufferedOutput.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // handleStopped() reads the state left by the caller, so ABORTED still reaches the base
        // abort.
        handleStopped();
    }

    /**
     * Applies the gain to the buffer in place, then reduces it to Amplitudes.count values, each an
     * average of per-frame dB levels, and passes them to the session if one is attached.
     */
    public void processAmplitudes(byte[] buffer) {
        // mono/stereo channel bilgisi
        short channelCount = AudioSettings.toChannelCount(config.getChannelConfig());
        int sampleLength = 2;
        int noOfSamples = PcmAudioUtil.computeSampleCount(channelCount, buffer.length, 16);
        final int amplitudeSampleInterval;
        // bu interval kaçta bir sample alinmasi gerektigini tutar data bazli
        if (Amplitudes.count > 0) {
            // Frames per amplitude slot, from int division: 1000 frames and 50 slots give an
            // interval of 20. With no slots the interval is 0 and no slot is ever filled.
            amplitudeSampleInterval = (int) Math.ceil(noOfSamples / Amplitudes.count);
        } else {
            amplitudeSampleInterval = 0;
        }
        int[] amps = new int[Amplitudes.count];
        int totalDb = 0;
        int totalDbIdx = 0;
        int ampSampleIndex = 0;
        // A frame holds channelCount 16-bit little-endian samples, so frame i starts at byte i *
        // channelCount * 2.
        for (int i = 0; i < noOfSamples; i++) {
            int lastSampleTotal = 0;
            for (int ch = 0; ch < channelCount; ch++) {
                // applies the gain to the 16-bit sample in place
                if (gain != 1D) {
                    long convertedInt = 0;
                    // The two little-endian bytes land in bits 48 to 63 of a long, so dividing by
                    // 2^63 maps the signed sample into the range -1 to just under 1.
                    for (int bo = 0; bo < 2; bo++) {
                        convertedInt += ((buffer[ampSampleIndex++] & 0xffL) << (48 + (bo * 8)));
                    }
                    double floatInRange = convertedInt / (Long.MAX_VALUE + 1D);
                    double floatUp = floatInRange * gain;
                    // Narrowing a double to int clamps at Integer.MIN_VALUE and Integer.MAX_VALUE,
                    // so a gained sample beyond full scale saturates instead of wrapping: 0.75 at
                    // gain 2 becomes Integer.MAX_VALUE.
                    int intUp = (int) (floatUp * Integer.MAX_VALUE);
                    // Writes the top two bytes of the int back, low byte first, which puts a
                    // 16-bit little-endian sample where the bytes were just read.
                    for (int bo = 0; bo < 2; bo++) {
                        buffer[bo + totalDbIdx] = (byte) ((intUp >>> ((2 + bo) * 8)) & 0xff);
                    }
                    totalDbIdx += 2;
                }
                // Read after the gain step, so the level reflects the gained sample; the cast to
                // short restores the sign.
                int sampleValue = (short) (
                        ((buffer[(i * channelCount * sampleLength) + (ch * sampleLength) + 1] & 0xff) << 8)
                                |
                                (buffer[(i * channelCount * sampleLength) + (ch * sampleLength)] & 0xff)
                );
                // tüm kanallardaki değerleri ortlaması yapilir
				sampleValue = Math.abs(sampleValue);
                lastSampleTotal = lastSampleTotal + sampleValue;
                // Dividing by ch + 1 on each pass gives the channel mean for one or two channels:
                // samples 100 and 300 give 100, then (100 + 300) / 2 = 200.
                lastSampleTotal = lastSampleTotal / (ch + 1);
            }
            // Silent frames are skipped because log10(0) is negative infinity; a level of 1000
            // adds 60 dB, truncated to int by the compound assignment.
            if (lastSampleTotal > 0) {
                totalDb += 20.0 * Math.log10(lastSampleTotal);
                lastSampleTotal = 0;
            }
            // At each interval boundary, the dB sum since the last reset is divided by the
            // interval and stored in slot i / interval - 1: with an interval of 20, i = 40 fills
            // slot 1.
            if (i > 0 && amplitudeSampleInterval > 0 && i % amplitudeSampleInterval == 0) {

                double index=i/amplitudeSampleInterval;
                if(index<=amps.length){
                    amps[(int) (index-1)]= (int) Math.ceil((totalDb) / amplitudeSampleInterval);
                    totalDb=0;
                }
            }
        }

        Amplitudes amplitudes = new Amplitudes(amps);
        if (session != null) {
            session.onAmplitudes(amplitudes);
        }
    }

    /**
     * Writes straight to fileOutput; an IOException goes to handleError without a state change
     * here.
     */
    public void writeAudioData(byte[] buffer, int length) {
        try {
            PcmAudioUtil.writeBytes(fileOutput, buffer, length);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            handleError(new UserFacingException(e, "error writing audio data"));
        }
    }

    /**
     * Writes a 16-bit header for the configured channel count and sample rate; it logs and returns
     * false on failure so prepare() can delete the file.
     */
    protected boolean writeWavHeader() {
        long channelCount = AudioSettings.toChannelCount(config.getChannelConfig());
        long sampleRate = config.getSampleRate();
        try {
            PcmAudioUtil.writeWavHeader(fileOutput, channelCount, sampleRate, 16);
            return true;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            Analytics.logEvent(new AnalyticsEvent("error", "high", "could_not_write_header"));
        }
        return false;
    }

    @Override
    public void abort() {
        // When paused, the writer is also woken, after ABORTED is set; in every state the call
        // ends in ABORTED.
        if (state == RecorderState.PAUSED) {
            setState(RecorderState.ABORTED);
            if (writer != null) {
                writer.wakeUp();
            }
        }
        setState(RecorderState.ABORTED);
    }

    @Override
    public void releaseSession() {
        super.releaseSession();
        releaseAudioRecord();
		Log.i(TAG, "Recorder cleared & released !");
	}

    @Override
    public void pause() {
        // Only RECORDING can pause; the AudioRecord and reader are not touched here, only the
        // state and the listeners.
        if (RecorderState.RECORDING != state) {
            Log.e(TAG, "pause() called on illegal state!");
            return;
        }
        setState(RecorderState.PAUSED);
        notifyListeners(new RecorderCallbackData(1));
    }

    /**
     * Reader-thread exit callback: it stops the AudioRecord only if it is still recording.
     */
    public void onReaderExited() {
        Log.i(TAG, "Exited reader thread");
        stopRecordingSafely();
    }

    @Override
    public void releaseRecorder() {
    }

    protected void handleStopped() {
        // An aborted recording goes to the base abort instead of being reported as a file; a
        // paused one is left as it is so it can resume.
        if (state == RecorderState.ABORTED) {
            super.abort();
            setState(RecorderState.STOPPED);
        } else if (state != RecorderState.PAUSED) {
            notifyListeners(new FileMessage(outputPath));
            setState(RecorderState.STOPPED);
        }
    }

    /**
     * Routes to the base error handling, then to releaseRecorder(), which is empty in this class.
     */
    public void notifyError(UserFacingException ex) {
		super.handleError(ex);
		releaseRecorder();
    }

	@Override
	public void start(boolean append) {
		// A resume from PAUSED skips the READY check and reuses the existing AudioRecord and
		// writer.
		boolean startFromPaused = state == RecorderState.PAUSED;
		if (!startFromPaused) {
            if (!checkReadyState()) return;
		}
		audioRecord.startRecording();
		// The recording state is checked after startRecording() to detect a start that did not
		// take effect.
		if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
			// Assigned directly, skipping the log in setState; releaseAudioRecord() below then
			// moves the state to UNINITIALIZED.
			state = RecorderState.ERROR;
			Log.d(PcmRecorder.class.getName(),
					"STATE = ERROR. Recorder failed to start. Perhaps mic is already in use???");
			postErrorMessage();
            String message = AppContext.context.getString(R.string.recorderStartFailed);
            Exception ex = new Exception();
            handleError(new UserFacingException(ex, "", message));
            releaseAudioRecord();
			// On a fresh start the file holds only the header and is closed and deleted. On resume it
			// is kept because it already holds audio: releaseAudioRecord left UNINITIALIZED, so the
			// state goes back to ERROR and the paused writer is woken to finish the file.
			if(!startFromPaused) {
				if (bufferedOutput != null) {
					try {
						bufferedOutput.close();
					} catch (IOException e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
				new File(outputPath).delete();
			} else {
				setState(RecorderState.ERROR);
				if (writer != null) {
					writer.wakeUp();
				}
			}
			return;
		}
        Log.i(TAG, "Recording...");
        // The state is RECORDING before either thread starts.
        setState(RecorderState.RECORDING);
        createReader();
        new Thread(reader, "PCMReaderThread2").start();
        if (startFromPaused) {
            if (writer != null) {
                writer.wakeUp();
            }
        } else {
            createWriter();
            if (writer != null) {
                new Thread(writer, "PCMWriterThread2").start();
            }
        }
        // Listeners learn whether this start appends to an existing file.
        notifyListeners(new RecorderDataCallback(append));
	}

	@Override
	public void stop() {
		// Only RECORDING or PAUSED can stop, and a paused writer is woken so it can act on
		// STOPPED; any other state is logged and becomes ERROR.
		if (state == RecorderState.RECORDING) {
            setState(RecorderState.STOPPED);
		} else if (state == RecorderState.PAUSED) {
            setState(RecorderState.STOPPED);
            if (writer != null) {
                writer.wakeUp();
            }
		}else {
            Log.e(getClass().getName(), "stop() called on illegal state");
            setState(RecorderState.ERROR);
		}
	}

    private void stopRecordingSafely() {
        // Stops only an AudioRecord that is still recording; an IllegalStateException from stop()
        // is logged and swallowed.
        if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            try {
                audioRecord.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    @Override
    public boolean prepare(boolean append) {
        // Runs only on UNINITIALIZED; any other state becomes ERROR and throws. Each later failure
        // reports or cleans up and returns false, and true comes only once the state is READY.
        if (state != RecorderState.UNINITIALIZED) {
            RecorderState s = state;
            setState(RecorderState.ERROR);
            throw new IllegalStateException("Prepared called on wrong state: " + s);
        }

        Log.i(TAG, "Recorder initializing...");
        if (releaseAudioRecord()) {
            Log.w(TAG, "Recorder not null at onPrepare() stage. Releasing the used? recorder...");
        }

        if (!checkBufferSize()) {
            return false;
        }
        // createRecorder may settle on a different buffer size, which replaces the checked one for
        // every later user.
        PcmAudioUtil.RecorderResult result = PcmAudioUtil.createRecorder(config, bufferSize);
        audioRecord = result.record;
        bufferSize  = result.bufferSize;

        if (!PcmAudioUtil.isRecordReady(audioRecord)) {
            setState(RecorderState.ERROR);
            Log.e(TAG, "Recorder initializing failed.");
            Analytics.logEvent(new AnalyticsEvent("error", "high", TAG + ".PREPARE_FAILED"));
            Exception ex = new Exception();
            notifyError(new UserFacingException(ex, "", AppContext.context.getString(R.string.prepareFailed)));
            return false;
        }

        Log.i(TAG, "Buffer size: " + bufferSize + " bytes");
        setState(RecorderState.INITIALIZING);
        Log.i(TAG, "Recorder initialized.");

        // ERROR is set before releaseAudioRecord(), so after this failure or a header failure the
        // state ends as UNINITIALIZED and prepare() can run again.
        if (!openOutputFile(append)) {
            setState(RecorderState.ERROR);
            new File(outputPath).delete();
            releaseAudioRecord();
            return false;
        }

        if (!append) {
            if (!writeWavHeader()) {
                setState(RecorderState.ERROR);
                new File(outputPath).delete();
                releaseAudioRecord();
                return false;
            }
        } else {
            // Appending keeps the existing header and starts the count at the PCM length already
            // in the file, so finishFile() writes the combined size.
            bytesWritten = AudioSettings.getPcmLength(new File(outputPath));
        }

        // Audio Effects!!!
        if (AppPreferences.getInstance()
                .getBoolean("NOISE_REMOVAL_KEY", false)) {
            // Each effect is turned on by its own preference and attached to the recorder's audio
            // session; a failure is only logged and preparation continues.
            try {
                NoiseSuppressor.create(audioRecord.getAudioSessionId());
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        if (AppPreferences.getInstance().getBoolean("ECHO_REMOVAL_KEY", false)) {
            try {
                AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        if (AppPreferences.getInstance()
                .getBoolean("AUTOMATIC_GAIN_CONTROL_KEY", false)) {
            try {
                AutomaticGainControl.create(audioRecord.getAudioSessionId());
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        setState(RecorderState.READY);
        return true;
    }

    protected void createReader() {
        reader = new ReaderTask(this, buffer, bufferSize);
    }

    protected void createWriter() {
        writer = new WriterTask(this, buffer, bufferSize, lock);
    }

    protected void createBuffer() {
        buffer = new RingBuffer(3 * bufferSize);
    }

    protected void finishFile() {
        // A stream opened for appending writes only at the end, so the header is fixed through its own descriptor.
        try (RandomAccessFile headerFile = new RandomAccessFile(outputPath, "rw")) {
            // The stream wraps the RandomAccessFile's descriptor, which try-with-resources closes
            // afterwards.
            PcmAudioUtil.finalizeWavHeader(new FileOutputStream(headerFile.getFD()), bytesWritten);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public AudioRecord getAudioRecord() {
        return audioRecord;
    }

    public void addBytes(int i) {
        bytesWritten += i;
    }

    /**
     * Opens the stream in append or truncate mode and builds the ring buffer. On failure it
     * reports a message naming the path, followed by the localized exception message, or the plain
     * message when that is null or empty, and returns false.
     */
    protected boolean openOutputFile(boolean append) {
        try {
            fileOutput = new FileOutputStream(outputPath, append);
            bufferedOutput = new BufferedOutputStream(fileOutput, bufferSize);
            createBuffer();
            return true;
        } catch (IOException e) {
            Log.e(getClass().getName(), e.getMessage(), e);
            Analytics.logEvent(new AnalyticsEvent("error", "critical", "could_not_write_on_SD:" + e.getMessage()));
            postErrorMessage();
            notifyMessage(e.getMessage(), 1);
            String message = AppContext.context.getString(R.string.fileWriteError, outputPath);
            final String exceptionMessage = e.getLocalizedMessage();
            if (exceptionMessage != null && !"".equals(exceptionMessage)) {
                message += "\n" + exceptionMessage;
            } else {
                message += "\n" + e.getMessage();
            }
            handleError(new UserFacingException(new Exception(), "", message));
        }
        return false;
    }

}
