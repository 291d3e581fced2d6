/*
 * Gets a working AudioRecord for 16-bit PCM capture through a chain of fallbacks, and writes and
 * later patches the 44-byte WAV header around the recorded samples. createRecorder tries the
 * caller's configuration, then a fresh default from AudioConfigFactory, then that default rebuilt
 * after releasing the failed recorder. Last comes a search over mono and each sample rate, which
 * also saves what worked into the audio settings. The result pairs the recorder with the buffer
 * size to use. writeWavHeader must run before any samples and finalizeWavHeader after the last, on
 * the same seekable stream, to fill in the two size fields.
 */
package app.audio2;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import app.audio.Analytics;

import java.io.FileOutputStream;
import java.io.IOException;

import recording.AnalyticsEvent;
import recording.RecordingData;

import core.AppContext;

import com.audioRec.R;

import settings.AudioSettings;
import settings.SettingsRegistry;

public class PcmAudioUtil {

    /**
     * Pairs a recorder with the buffer size it was built with; the search methods give a null
     * record and -1 when they find nothing.
     */
    public static class RecorderResult {

        public AudioRecord record;
        public int bufferSize;

        RecorderResult(AudioRecord record, int bufferSize) {
            this.record = record;
            this.bufferSize = bufferSize;
        }
    }

    private static final String logTag = "";
    
    public static RecorderResult createRecorder(RecordingData data, int bufferSize) {
        AudioRecord record = newAudioRecord(data, bufferSize);
        // Each step runs only while the recorder so far is null or uninitialised.
        if(!isRecordReady(record)) {
            RecorderResult result = createBackupRecorder(bufferSize);
            record = result.record;
        }
        if(!isRecordReady(record)) {
            // Receives the recorder from the previous step so it can release it before trying
            // again.
            RecorderResult result = createSecondBackupRecorder(record, bufferSize);
            record = result.record;
        }

        int newBuffSize = 0;
        if(!isRecordReady(record)) {
            try {
                int minBuffSize = BufferSizeUtil.minBufferSize(data);
                if(isRecordReady(record)) {
                    newBuffSize = minBuffSize;
                    Analytics.logEvent(new AnalyticsEvent("success", "BufferSize_change_is_working"));
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        if(!isRecordReady(record)) {
            RecorderResult result = findWorkingRecorder();
            record = result.record;
            newBuffSize = result.bufferSize;
        }

        // When even the search fails, newBuffSize is -1 from it, so the result is a null recorder
        // with -1.
        if(!isRecordReady(record)) {
            Analytics.logEvent(new AnalyticsEvent("error", "normal", "recording_not_working"));
            if(null!=record) {
                try {
                    record.release();
                    record=null;
                } catch(Exception e) {
                    return new RecorderResult(null, -1);
                }
            }
        }

        // E.g. when the caller's configuration works at once, the result is that recorder with the
        // caller's bufferSize.
        return new RecorderResult(record, (newBuffSize!=0? newBuffSize: bufferSize));
    }

    private static AudioRecord newAudioRecord(RecordingData rd, int bufferSize) {
        AudioRecord record = null;
        try {
            // Initialisation failures other than bad arguments show up through getState, which
            // isRecordReady checks.
            record = new AudioRecord(
                    rd.getAudioSourceConfig(),
                    rd.getSampleRate(),
                    rd.getChannelConfig(),
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize);
        } catch(IllegalArgumentException e) {
            Log.e("PCMRecorder", e.getMessage(), e);
            Analytics.logEvent(new AnalyticsEvent("error", "normal", e.getMessage()));
        }
        return record;
    }

    /**
     * The number of sample frames (samples per channel) in byteCount bytes of PCM; processAmplitudes
     * walks the chunk by it.
     */
    public static int computeSampleCount(int channels, int byteCount, int bitsPerSample) {
        // E.g. 2 channels, 16 bits and 4096 bytes give 4096 / (2 * 2) = 1024 frames; bitsPerSample
        // under 8 makes the divisor 0 and throws ArithmeticException.
        return byteCount / (channels * (bitsPerSample/8));
    }

    /**
     * Tries a mono configuration first, then each configured rate from last to first.
     */
    private static RecorderResult findWorkingRecorder() {
        final AudioConfigFactory audioConfigFactory = new AudioConfigFactory();
        final RecordingData recordingData = audioConfigFactory.createConfig();

        RecorderResult rr = createMonoRecorder(recordingData);
        AudioRecord monoRecord = rr.record;
        if(isRecordReady(monoRecord)) {
            Analytics.logEvent(new AnalyticsEvent("success", "MonoFix"));
            return rr;
        }

        final Context context = AppContext.context;
        final Resources res = context.getResources();
        // Each entry must be an integer string, or Integer.valueOf throws NumberFormatException.
        final String[] sampleRates = res.getStringArray(R.array.sampleRateValues);
        for(int i=sampleRates.length-1; i > -1; --i) {
            final String sampleRate = sampleRates[i];
            // Only the rate changes on each pass; createMonoRecorder left the channel config of
            // this same object set to mono, so every rate is tried mono.
            recordingData.setSampleRate(Integer.valueOf(sampleRate));
            int minBufSize = BufferSizeUtil.findBufferSize(recordingData);
            // Rates whose buffer size comes back negative are skipped without building a recorder.
            if(minBufSize >= 0) {
                AudioRecord fixedRecord = newAudioRecord(recordingData, minBufSize);
                if (isRecordReady(fixedRecord)) {
                    final AudioSettings audioSettings = SettingsRegistry.getInstance().getAudioSettings();
                    // Channel config and rate are stored as the decimal strings of their int
                    // values.
                    audioSettings.getChannelSetting().setValue(String.valueOf(recordingData.getChannelConfig()));
                    audioSettings.getSampleRateSetting().setValue(String.valueOf(recordingData.getSampleRate()));
                    audioSettings.save();

                    Analytics.logEvent(new AnalyticsEvent("success", "FixedAudioRecorder"));
                    return new RecorderResult(fixedRecord, minBufSize);
                }
            }
        }
        return new RecorderResult(null, -1);
    }

    private static RecorderResult createBackupRecorder(int minBufSize) {
        final AudioConfigFactory audioConfigFactory = new AudioConfigFactory();
        final RecordingData recordingData = audioConfigFactory.createConfig();
        AudioRecord record = newAudioRecord(recordingData, minBufSize); //use the same buffer size
        if(isRecordReady(record)) {
            Analytics.logEvent(new AnalyticsEvent("success", "BackupIsWorking"));
        }
        // Returned ready or not; createRecorder checks it before the next step.
        return new RecorderResult(record, minBufSize);
    }

    private static RecorderResult createMonoRecorder(RecordingData recordingData) {
        recordingData.setChannelConfig(AudioFormat.CHANNEL_IN_MONO);
        AudioRecord record = null;
        int minBufSize = BufferSizeUtil.findBufferSize(recordingData);
        if(BufferSizeUtil.isValidBufferSize(minBufSize)) {
            record = newAudioRecord(recordingData, minBufSize);
            if (isRecordReady(record)) {
                final AudioSettings audioSettings = SettingsRegistry.getInstance().getAudioSettings();
                audioSettings.getChannelSetting().setValue(String.valueOf(recordingData.getChannelConfig()));
                audioSettings.getSampleRateSetting().setValue(String.valueOf(recordingData.getSampleRate()));
                audioSettings.save();
                return new RecorderResult(record, minBufSize);
            }
        }
        return new RecorderResult(null, -1);
    }

    private static RecorderResult createSecondBackupRecorder(AudioRecord record, int minBufSize) {
        // Any exception from release or construction is swallowed; the readiness check below
        // decides.
        try {
            // A null recorder, from a constructor that threw, passes through unchanged, so this
            // step only retries after an uninitialised one.
            if(null != record) {
                record.release();
                record = null;
                final AudioConfigFactory audioConfigFactory = new AudioConfigFactory();
                final RecordingData recordingData = audioConfigFactory.createConfig();
                record = newAudioRecord(recordingData, minBufSize); //use the same buffer size
            }
        } catch(Exception e) {
            //ignore
        }
        if(isRecordReady(record)) {
            Analytics.logEvent(new AnalyticsEvent("success", "SecondBackupIsWorking"));
        }
        return new RecorderResult(record, minBufSize);
    }

    public static boolean isRecordReady(AudioRecord record) {
        // Null-safe: a null recorder counts as not ready.
        return null !=record && AudioRecord.STATE_INITIALIZED==record.getState();
    }

    public static void writeWavHeader(FileOutputStream stream,
                                      long wChannels,
                                      long dwSamplesPerSec,
                                      int wBitsPerSample) throws IOException {
        // Multi-byte fields are written low byte first; the two size fields start as zero and
        // finalizeWavHeader patches them.
        byte[] bytes = new byte[44];
        bytes[0] = 82;  // RIFF/WAVE header
        bytes[1] = 73;
        bytes[2] = 70;
        bytes[3] = 70;
        bytes[4] = 0;
        bytes[5] = 0;
        bytes[6] = 0;
        bytes[7] = 0;
        bytes[8] = 87;
        bytes[9] = 65;
        bytes[10] = 86;
        bytes[11] = 69;
        bytes[12] = 102; // 'fmt ' chunk
        bytes[13] = 109;
        bytes[14] = 116;
        bytes[15] = 32;
        bytes[16] = 16;  // 4 bytes: size of 'fmt ' chunk
        bytes[17] = 0;
        bytes[18] = 0;
        bytes[19] = 0;
        bytes[20] = 1;  // format = 1
        bytes[21] = 0;
        // Only the low byte of the channel count is written; the high byte stays 0.
        bytes[22] = (byte) wChannels;
        bytes[23] = 0;
        bytes[24] = (byte) (dwSamplesPerSec & 255L);
        bytes[25] = (byte) (dwSamplesPerSec >> 8 & 255L);
        bytes[26] = (byte) (dwSamplesPerSec >> 16 & 255L);
        bytes[27] = (byte) (dwSamplesPerSec >> 24 & 255L);
        // E.g. 44100 Hz, 16 bits and 2 channels give 44100 * 16 * 2 / 8 = 176400 bytes per second
        // and a block align of 2 * 16 / 8 = 4.
        long dwAvgBytesPerSec = dwSamplesPerSec * wBitsPerSample * wChannels / 8;
        bytes[28] = (byte) (dwAvgBytesPerSec & 255L);
        bytes[29] = (byte) (dwAvgBytesPerSec >> 8 & 255L);
        bytes[30] = (byte) (dwAvgBytesPerSec >> 16 & 255L);
        bytes[31] = (byte) (dwAvgBytesPerSec >> 24 & 255L);
        bytes[32] = (byte) (wChannels * wBitsPerSample / 8);  // block align
        bytes[33] = 0;
        bytes[34] = (byte) wBitsPerSample; // bits per sample
        bytes[35] = 0;
        bytes[36] = 100;
        bytes[37] = 97;
        bytes[38] = 116;
        bytes[39] = 97;
        bytes[40] = 0;
        bytes[41] = 0;
        bytes[42] = 0;
        bytes[43] = 0;
        writeBytes(stream, bytes, 44);
        try {
            // A flush failure is logged, not thrown.
            stream.flush();
        } catch(IOException e) {
            Log.e(logTag, e.getMessage(), e);
        }
    }

    public static void finalizeWavHeader(FileOutputStream stream, long chunkSize) {
        try {
            Log.i(logTag, "finalizing wav header");

            // The channel position is the stream's file position, so moving it redirects the
            // following write.
            stream.getChannel().position(4);
            // E.g. one second of that stereo audio, 176400 bytes, writes 176436 at offset 4 and
            // 176400 at offset 40.
            long filesize = chunkSize + 36;
            byte[] buffer = new byte[] {
                // 4..7 -> long chunkSize + 44 - 8;
                (byte) (filesize & 255L),
                (byte) (filesize >> 8 & 255L),
                (byte) (filesize >> 16 & 255L),
                (byte) (filesize >> 24 & 255L),
            };
            stream.write(buffer);

            // 40..43 -> long chunksize;
            stream.getChannel().position(40);
            buffer = new byte[] {
                (byte) (chunkSize & 255L),
                (byte) (chunkSize >> 8 & 255L),
                (byte) (chunkSize >> 16 & 255L),
                (byte) (chunkSize >> 24 & 255L),
            };
            // The position is left at 44, right after the header, so this must be the last write
            // to the stream.
            stream.write(buffer);

        } catch(IOException e) {
            // Failures are logged and reported, never thrown, so a caller cannot tell the header
            // stayed unpatched.
            Log.e(logTag, e.getMessage(), e);
            Analytics.logEvent(new AnalyticsEvent("error", "high", "finalizing_audio_data_writer:"+e.getMessage()));
        }
    }

    public static void writeBytes(FileOutputStream stream, byte[] bytes, int sizeInBytes) throws IOException {
        // A count that is 0, negative or larger than the array writes the whole array: with 10
        // bytes, 4 writes 4 but 0 or 12 writes 10.
        stream.write(bytes, 0, sizeInBytes >
                bytes.length || sizeInBytes <= 0 ? bytes.length: sizeInBytes);
    }
}
