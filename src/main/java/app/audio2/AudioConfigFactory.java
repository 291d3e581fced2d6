/*
 * Turns the stored audio settings from SettingsRegistry into a RecordingData: constructing the
 * factory loads the settings, and createConfig then reads channel, audio source, bit rate and
 * sample rate into a builder.
 */
package app.audio2;

import recording.RecordingData;

import settings.AudioEncodingType;
import settings.AudioSettings;
import settings.SettingsRegistry;

public class AudioConfigFactory {

    public AudioConfigFactory() {
        final AudioSettings settings = SettingsRegistry.getInstance().getAudioSettings();
        settings.load();
    }

    public RecordingData createConfig() {
        // Each call reads the current setting values again, so later changes show up in the next
        // config.
        final AudioSettings settings = SettingsRegistry.getInstance().getAudioSettings();
        final int channel = settings.getChannelSetting().getValue();
        final int audioSource = settings.getAudioSourceSetting().getValue();
        final int bitRate = settings.getBitRateSetting().getValue();
        final int sampleRate = settings.getSampleRateSetting().getValue();

        // The media source is always PCM; no stored setting changes it.
        return new RecordingData.Builder()
                .withAudioSourceConfig(audioSource)
                .withChannelConfig(channel)
                .withBitRate(bitRate)
                .withMediaSource(AudioEncodingType.AudioCodec.PCM)
                .withSampleRate(sampleRate)
                .build();
    }
}
