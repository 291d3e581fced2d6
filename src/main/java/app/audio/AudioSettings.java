/*
 * Static helpers that read recording settings from AppPreferences, with defaults from string
 * resources, and turn them into values used for capture: gain strings into a linear factor,
 * channel counts into AudioFormat masks and back, and stored sample and bit rates into integers.
 * formatEstimatedDuration combines free space from StorageUtils with the byte rate of the codec
 * chosen in SettingsRegistry to estimate the recordable time. Gain parsing and formatting both go
 * through Analytics, using the gain mode read from the context.
 */
package app.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;

import settings.AudioEncodingType;
import recorder.ChannelConfig;
import recorder.Microphone;
import settings.SettingsRegistry;
import com.audioRec.R;
import preferences.AppPreferences;

public class AudioSettings {
    public static boolean isGainValueValid(String str, Context context) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }

        // A string that parses to NaN, or to a value outside -100 to 100 inclusive in the current
        // gain mode, is rejected; empty input never reaches the parser.
        float gainValue = Analytics.parseGain(str, Analytics.getGainMode(context));
        if (Float.isNaN(gainValue) || gainValue < -100.0f || gainValue > 100.0f)
            return false;
        else
            return true;
    }

    /**
     * Reads the file size of a PCM file and removes the size of wav header
     * @param file PCM file
     * @return the length of PCM raw data.
     */
    public static long getPcmLength(File file) {
        // The 44-byte header is subtracted unconditionally, so a file shorter than that, or a
        // missing one whose length is 0, yields a negative value such as -44.
        return file.length() - 44;
    }

    /**
     * Uses the mic tuning's audio source when the microphone is the plain MIC (1), otherwise the microphone's own source.
     */
    public static int getAudioSource(Microphone microphone, ChannelConfig micTuning) {
        // The mic tuning overrides the microphone only when the microphone reports 1 and the
        // tuning is set (nonzero).
        if (microphone.getAudioSource() == 1) {
            // Example: a microphone source of 1 with a tuning value of 6 returns 6; with a tuning
            // value of 0 it returns 1.
            if (micTuning.getValue() != 0) {
                return micTuning.getValue();
            }
        }
        return microphone.getAudioSource();
    }

    public static int toChannelMask(int channels) {
        // Only a count of exactly 1 maps to mono; 0, 2 or any larger count all map to stereo.
        if (channels == 1) {
            return AudioFormat.CHANNEL_IN_MONO;
        } else {
            return AudioFormat.CHANNEL_IN_STEREO;
        }
    }

    /**
     * @return 1 for AudioFormat#CHANNEL_IN_MONO, otherwise 2
     */
    public static short toChannelCount(int channelConfig) {
        if (channelConfig == AudioFormat.CHANNEL_IN_MONO) {
            return 1;
        } else {
            return 2;
        }
    }

    public static int getSavedSampleRate(Context context) {
        // The resource default is parsed outside the try, so only a non-numeric stored value is
        // caught; it is logged and the default is kept.
        int sampleRate = Integer.parseInt(context.getString(R.string.sampleRateDefaultValue));
        try {
            String temp = AppPreferences.getInstance().getString(context.getString(R.string.sample_rate_key),
                    context.getString(R.string.sampleRateDefaultValue));
            sampleRate = Integer.parseInt(temp);
        } catch (NumberFormatException e) {
            Log.e("SettingsActivity", e.getMessage(), e);
        }
        return sampleRate;
    }


    public static double getGainFactor(Context context) {
        String storedValue = AudioSettings.getSavedGainValue(context);
        float savedGainDB = Analytics.parseGain(storedValue, Analytics.getGainMode(context));
        // Converts decibels to an amplitude factor as 10^(dB/20): 0 dB gives 1.0, 6 dB about 1.995
        // and -20 dB 0.1. A NaN from parseGain carries through as a NaN factor.
        return Math.pow(10, savedGainDB / 20);
    }


    public static String getSavedGainValue(Context context) {
        String storedValue = AppPreferences.getInstance().getString(context.getString(R.string.gain_key), "");
        if (TextUtils.isEmpty(storedValue)) {
            // No string value stored: format the stored float value instead
            float rawGainValueFromDb = AppPreferences.getInstance().getFloat(context.getString(R.string.gain_key),
                    0);
            return Analytics.formatGain(rawGainValueFromDb, 1, Analytics.getGainMode(context));
        }
        return storedValue;
    }

    public static int getSavedBitRate(Context context) {
        // A non-numeric stored bit rate prints its stack trace and the resource default is
        // returned, as in getSavedSampleRate.
        int bitRate = Integer.parseInt(context.getString(R.string.bitrateDefaultValue));
        try {
            String temp = AppPreferences.getInstance().getString(context.getString(R.string.bitrate_key),
                    context.getString(R.string.bitrateDefaultValue));
            bitRate = Integer.parseInt(temp);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return bitRate;
    }

    public static boolean isAmrFormat(Context context) {
        String formatName = AppPreferences.getInstance().getString(context.getString(R.string.encoding_key),
                context.getString(R.string.encodingDefaultValue));
        if ("AMR".equals(formatName)) {
            return true;
        } else {
            return false;
        }

    }


    public static boolean isSampleRateSupported(int sampleRate) {
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_DEFAULT,
                AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns a negative error code for parameters the device cannot record
        // with, so any positive size means the rate works with the default channel setting and
        // 16-bit PCM.
        if (bufferSize > 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isStereo(Context context) {
        String[] channelConfigValues = context.getResources().getStringArray(R.array.channelConfigValues);
        // The stored value is a channel mask as a decimal string, defaulting to the first entry of
        // channelConfigValues; a non-numeric value throws NumberFormatException, which is not
        // caught here.
        int channelsKey = Integer.parseInt(AppPreferences.getInstance().getString(context.getString(R.string.channel_config_key),
                channelConfigValues[0]));
        short channelCount = AudioSettings.toChannelCount(channelsKey);

        if (channelCount == 2) {
            return true;
        }

        return false;
    }


    public static String formatEstimatedDuration(Context context, String path) {
        long availableSpace;
        // getAvailableBytes returns -1 on failure; for any divisor above 1 below, that -1
        // truncates to 0 seconds, including the AMR case where -1 / 8678.4 is cast to long.
        if (StorageUtils.isExternalStorageMounted()) {
            availableSpace = StorageUtils.getAvailableBytes(path);
        } else {
            availableSpace = StorageUtils.getAvailableInternalBytes();
        }

        int serverAppPrefKey = 0;
        long recordableSeconds = 0;
        AudioEncodingType audioEncodingType = SettingsRegistry.getInstance().getAudioSettings().getEncodingType();
        AudioEncodingType.AudioCodec audioCodec = audioEncodingType.getCodec();
        switch (audioCodec) {
            case AMR: {
                // Divides by a fixed bytes-per-second rate and truncates the quotient to whole
                // seconds.
                recordableSeconds = (long) (availableSpace / 8678.4);
                break;
            }
            case MP3:
                serverAppPrefKey = R.string.bitrate_key;
                String serverAppPrefDefault = context
                        .getString(R.string.bitrateDefaultValue);

                String qualityStr =
                        AppPreferences.getInstance().getString(context.getString(serverAppPrefKey), serverAppPrefDefault);
                // Integer math divides by 8 before multiplying by 1024: "128" gives 16 * 1024 =
                // 16384 bytes per second, and "100" gives 12 * 1024 = 12288, dropping the
                // remainder. A non-numeric value throws NumberFormatException, and a value below 8
                // gives a divisor of 0.
                long mBitrate = Integer.valueOf(qualityStr) / 8 * 1024;
                recordableSeconds = availableSpace / (mBitrate);
                break;

            case PCM: {
                int mSampleRate = Integer.valueOf(AppPreferences.getInstance().getString(
                        context.getString(R.string.sample_rate_key), context
                                .getString(R.string.sampleRateDefaultValue)));
                short mStereo = toChannelCount(Integer.valueOf(
                        AppPreferences.getInstance().getString(
                                context.getString(R.string.channel_config_key),
                                context.getString(R.string.channelConfigDefaultValue))));
                // Two bytes per 16-bit sample per channel: 44100 Hz stereo is 2 * 2 * 44100 =
                // 176400 bytes per second. A sample rate of 0 makes this 0, which the catch below
                // reports to Crashlytics before using 0 seconds.
                int mBytesPerSecond = 2 * mStereo * mSampleRate;
                try {
                    recordableSeconds = availableSpace / mBytesPerSecond;
                } catch (ArithmeticException e) {
                    // Report the zero divisor instead of crashing
                    FirebaseCrashlytics.getInstance()
                            .recordException(new ArithmeticException("Divide by 0. Size: "
                                    + availableSpace + "; sampleRate: "
                                    + mSampleRate + "; channel: "
                                    + mStereo + "; savedSampleRate: "
                                    + AppPreferences.getInstance().getString(
                                    context.getString(R.string.sample_rate_key),
                                    context.getString(R.string.sampleRateDefaultValue))));
                    recordableSeconds = 0;
                }
                break;
            }

            case AAC:
                // AAC uses a fixed rate of 49152 bytes per second, which is 48 * 1024.
                int averageBytesPerSecond = 49152;
                recordableSeconds = availableSpace / averageBytesPerSecond;
                break;


            default:
                recordableSeconds = 0;
        }


        // Seconds become milliseconds for the Analytics hour and minute helpers. minutes * 100 /
        // 60 then rescales the minutes value with integer division, so 30 becomes 50 and 45
        // becomes 75.
        long totalMillis = recordableSeconds * 1000L;

        long hours = Analytics.getHoursPart(totalMillis);
        long minutes = Analytics.getMinutesPart(totalMillis);

        return context.getString(R.string.estimated_time_format,
                hours, minutes * 100 / 60);
    }

    public static boolean isFormatNameSupported(String formatName) {
        // The name check is exact and case-sensitive. AAC counts only on API 21 (LOLLIPOP) or
        // later, and AMR or any other name returns false.
        if (TextUtils.equals(formatName, "PCM")
                || TextUtils.equals(formatName, "MP3")
                || (TextUtils.equals(formatName, "AAC") &&
                Analytics.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP))) {
            return true;
        }
        return false;
    }

    public static boolean isFormatAvailable() {
        AudioEncodingType audioEncodingType = SettingsRegistry.getInstance().getAudioSettings().getEncodingType();
        AudioEncodingType.AudioCodec audioCodec = audioEncodingType.getCodec();
        // Applies the same rule as isFormatNameSupported to the codec stored in SettingsRegistry
        // instead of to a name.
        boolean formatSupported =
                audioCodec == AudioEncodingType.AudioCodec.PCM
                        || audioCodec == AudioEncodingType.AudioCodec.MP3
                        || (audioCodec == AudioEncodingType.AudioCodec.AAC &&
                        Analytics.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP));
        return formatSupported;

    }


}
