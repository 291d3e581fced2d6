/*
 * Collects the input and output audio parameters into one LameSettings and hands it to a new
 * LameWrapper. Each setter returns the builder, so calls can be chained.
 */
package com.rallafen;

/**
 * Builds a LameWrapper: input sample rate and channels of the PCM, output sample rate and bit
 * rate of the MP3.
 */
public class LameWrapperBuilder {

    /**
     * Created once with the builder, so build passes this same instance on every call, and any
     * field not set keeps its LameSettings default.
     */
    private final LameSettings settings = new LameSettings();

    /** Sample rate of the PCM handed to the encoder, in Hz. */
    public LameWrapperBuilder setInSampleRate(int sampleRate) {
        settings.inSampleRate = sampleRate;
        return this;
    }

    /**
     * Stored as given, with no range check here.
     */
    public LameWrapperBuilder setChannels(int channels) {
        settings.channels = channels;
        return this;
    }

    /** Sample rate of the MP3, in Hz. */
    public LameWrapperBuilder setOutSampleRate(int sampleRate) {
        settings.outSampleRate = sampleRate;
        return this;
    }

    /** Bit rate of the MP3, in kbps. */
    public LameWrapperBuilder setOutBitrate(int bitRate) {
        settings.bitRate = bitRate;
        return this;
    }

    public LameWrapper build() {
        return new LameWrapper(settings);
    }
}
