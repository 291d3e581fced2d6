/*
 * Plain holder of MP3 encoder options that the builder fills and the wrapper reads. Its public
 * fields default to 44.1 kHz stereo input at 128 kbps with quality 5.
 */
package com.rallafen;

/**
 * The LAME encoder settings that LameWrapper passes to the native encoder. LameWrapperBuilder fills
 * it; fields left alone keep LAME's usual values (a value the native side treats as "not set" for
 * the optional ones).
 */
public class LameSettings {

    public enum StereoMode {
        STEREO, JSTEREO, MONO, DEFAULT
    }

    public enum VbrMode {
        VBR_OFF, VBR_RH, VBR_MTRH, VBR_ABR, VBR_DEFAUT
    }

    /**
     * LameWrapperBuilder sets only inSampleRate, channels, outSampleRate and bitRate. Every other
     * field keeps the default below unless code writes it directly.
     */
    public int inSampleRate = 44100;
    public int channels = 2;
    /** Output sample rate in Hz; 0 lets LAME choose it from the input rate. */
    public int outSampleRate = 0;
    /** Constant bit rate in kbps. */
    public int bitRate = 128;
    public float gain = 1.0f;
    public StereoMode stereoMode = StereoMode.DEFAULT;
    public VbrMode vbrMode = VbrMode.VBR_DEFAUT;
    /** Algorithm quality, 0 (best, slowest) to 9 (worst, fastest). */
    public int quality = 5;
    public int vbrQuality = 5;
    public int vbrMinBitrate = 32;
    public int vbrMaxBitrate = 320;
    public int abrBitrate = 128;
    public String title;
    public String artist;
    public String album;
    public String comment;
    public String year;
}
