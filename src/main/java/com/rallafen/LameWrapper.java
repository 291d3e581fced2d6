/*
 * Java face of a native LAME MP3 encoder loaded from the WrapperLAME library. Constructing it
 * turns a LameSettings into the flat argument list of the static native initialize, mapping the
 * stereo and VBR enums to ints. encode and flush then hand byte buffers straight to the native
 * side and return its int results. The native methods are static and receive no instance handle,
 * so nothing on the Java side ties native state to a particular wrapper object.
 */
package com.rallafen;

public class LameWrapper {

    /**
     * Runs once when the class is initialized, so the library is loaded before any native method
     * can be called; a missing library fails here with UnsatisfiedLinkError.
     */
    static
    {
        System.loadLibrary("WrapperLAME");
    }

    public LameWrapper(LameSettings settings) {
        configure(settings);
    }

    /**
     * Maps each stereo mode to the int the native initialize expects, e.g. JSTEREO gives 1 and
     * MONO gives 3; an unlisted constant falls through to -1, and a null mode throws
     * NullPointerException at the switch.
     */
    private static int toStereoMode(LameSettings.StereoMode stereoMode) {
        switch (stereoMode) {
            case STEREO:
                return 0;
            case JSTEREO:
                return 1;
            case MONO:
                return 3;
            case DEFAULT:
                return 4;
        }
        return -1;
    }

    /**
     * Same mapping for VBR modes, e.g. VBR_ABR gives 3; unlisted constants yield -1.
     */
    private static int toVbrMode(LameSettings.VbrMode vbrMode) {
        switch (vbrMode) {
            case VBR_OFF:
                return 0;
            case VBR_RH:
                return 2;
            case VBR_ABR:
                return 3;
            case VBR_MTRH:
                return 4;
            case VBR_DEFAUT:
                return 6;
        }
        return -1;
    }

    private void configure(LameSettings settings) {
        initialize(
                settings.inSampleRate,
                settings.channels,
                settings.outSampleRate,
                settings.bitRate,
                settings.gain,
                toStereoMode(settings.stereoMode),
                toVbrMode(settings.vbrMode),
                settings.quality,
                settings.vbrQuality,
                settings.vbrMinBitrate,
                settings.vbrMaxBitrate,
                settings.abrBitrate,
                settings.title,
                settings.artist,
                settings.album,
                settings.comment,
                settings.year
        );
    }

    /**
     * Passes the PCM buffer and sample count through unchanged and returns the native int result.
     */
    public int encode(byte[] wavbuf, int nsamples, byte[] mp3buf) {
        return lameEncode(wavbuf, nsamples, mp3buf);
    }

    public int flush(byte[] mp3buf) {
        return lameFlush(mp3buf);
    }

    private static native void initialize(
            int inSampleRate,
            int channels,
            int outSampleRate,
            int bitRate,
            float gain,
            int stereoMode,
            int vbrMode,
            int quality,
            int vbrQuality,
            int vbrMinBitrate,
            int vbrMaxBitrate,
            int abrBitrate,
            String title,
            String artist,
            String album,
            String comment,
            String year
    );

    private static native int lameEncode(byte[] wavbuf, int nsamples, byte[] mp3buf);

    private static native int lameFlush(byte[] mp3buf);

}
