/*
 * Turns the PCM that PcmRecorder hands to writeAudioData into MP3 with a LameWrapper encoder built
 * from the config's sample rate, channel count and bit rate. The encoded bytes go to the base
 * class's writeAudioData. finishFile flushes the encoder's remaining frames the same way, and no
 * WAV header is written.
 */
package app.recording2;

import android.util.Log;

import app.audio.AudioSettings;
import com.rallafen.LameWrapper;
import com.rallafen.LameWrapperBuilder;
import recording.RecordingData;

public class Mp3Recorder extends PcmRecorder
{
    private LameWrapper encoder;
    private byte[] mp3Buffer;
    private int channels;

    public Mp3Recorder(RecordingData config)
    {
        super(config);
        initEncoder(config);
        // Sized for ten times bufferSize samples, so a chunk within that sample count needs no
        // resize in writeAudioData.
        int minSam = (int)(bufferSize * 10 * 1.25 + 7200.0);
        mp3Buffer = new byte[minSam];
    }

    private void initEncoder(RecordingData config)
    {
        encoder = new LameWrapperBuilder()
          .setInSampleRate(config.getSampleRate())
          .setChannels(AudioSettings.toChannelCount(config.getChannelConfig()))
          .setOutSampleRate(config.getSampleRate())
          .setOutBitrate(config.getBitRate())
          .build();

        channels = AudioSettings.toChannelCount(config.getChannelConfig());
    }

    @Override
    public void writeAudioData(byte[] buffer, int size)
    {
        // PCM is taken as 16-bit, so a sample is 2 bytes per channel; e.g. 4096 bytes of stereo
        // gives 4096/2/2 = 1024 samples per channel.
        int numSamples = size / 2 / channels;

        // For 1024 samples this gives 1.25*1024 + 7200 = 8480 bytes; the buffer grows only when it
        // is smaller.
        double minSam = 1.25 * (double)numSamples + 7200;
        if(mp3Buffer.length < minSam)
        {
            Log.d("PCMRecorder","Increasing the mp3 out buffer...");
            mp3Buffer = new byte[(int)Math.ceil(minSam)];
        }

        /*-----------------------------------------------
         get the size of mp3 encoded data written
         -----------------------------------------------*/
        int encodedBytes = encoder.encode(buffer, numSamples, mp3Buffer);
        // The encoder may return nothing for a chunk. super is called because this class's own
        // writeAudioData would treat the MP3 bytes as PCM.
        if(encodedBytes > 0)
            super.writeAudioData(mp3Buffer, encodedBytes);
    }

    @Override
    protected boolean writeWavHeader()
    {
        // Writes nothing and reports success, so the MP3 frames are stored without a WAV header.
        return true;
    }

    @Override
    protected void finishFile()
    {
        // Flushes the frames the encoder still holds into the same buffer and appends them raw
        // through the base writer.
        int encodedBytes = encoder.flush(mp3Buffer);
        if(encodedBytes > 0)
            super.writeAudioData(mp3Buffer, encodedBytes);
    }
}
