/*
 * Stand-in for the app's native library "WrapperLAME" that com.rallafen.LameWrapper loads:
 * a small JNI layer over Debian's LAME (libmp3lame), written from LameWrapper's native methods.
 * The encoding is real: PCM 16-bit little-endian in, MP3 frames out.
 */
#include <jni.h>
#include <string.h>
#include <lame/lame.h>

static lame_global_flags *lame;
static int channel_count = 1;

static void set_tag(JNIEnv *env, jstring value, void (*setter)(lame_global_flags *, const char *)) {
    if (value == NULL) return;
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    setter(lame, text);
    (*env)->ReleaseStringUTFChars(env, value, text);
}

JNIEXPORT void JNICALL Java_com_rallafen_LameWrapper_initialize(JNIEnv *env, jclass cls,
        jint inSampleRate, jint channels, jint outSampleRate, jint bitRate, jfloat gain,
        jint stereoMode, jint vbrMode, jint quality, jint vbrQuality, jint vbrMinBitrate,
        jint vbrMaxBitrate, jint abrBitrate, jstring title, jstring artist, jstring album,
        jstring comment, jstring year) {
    if (lame != NULL) lame_close(lame);
    lame = lame_init();
    channel_count = channels > 1 ? 2 : 1;
    lame_set_in_samplerate(lame, inSampleRate);
    lame_set_num_channels(lame, channel_count);
    if (outSampleRate > 0) lame_set_out_samplerate(lame, outSampleRate);
    if (bitRate > 0) lame_set_brate(lame, bitRate);
    if (gain > 0) lame_set_scale(lame, gain);
    if (stereoMode >= 0 && stereoMode != 4) lame_set_mode(lame, (MPEG_mode) stereoMode);
    else if (channel_count == 1) lame_set_mode(lame, MONO);
    if (vbrMode >= 0 && vbrMode != 6) lame_set_VBR(lame, (vbr_mode) vbrMode);
    if (quality >= 0) lame_set_quality(lame, quality);
    if (vbrQuality >= 0) lame_set_VBR_q(lame, vbrQuality);
    if (vbrMinBitrate > 0) lame_set_VBR_min_bitrate_kbps(lame, vbrMinBitrate);
    if (vbrMaxBitrate > 0) lame_set_VBR_max_bitrate_kbps(lame, vbrMaxBitrate);
    if (abrBitrate > 0) lame_set_VBR_mean_bitrate_kbps(lame, abrBitrate);
    id3tag_init(lame);
    set_tag(env, title, id3tag_set_title);
    set_tag(env, artist, id3tag_set_artist);
    set_tag(env, album, id3tag_set_album);
    set_tag(env, comment, id3tag_set_comment);
    set_tag(env, year, id3tag_set_year);
    lame_init_params(lame);
}

/* wavbuf holds interleaved 16-bit samples; nsamples counts samples per channel */
JNIEXPORT jint JNICALL Java_com_rallafen_LameWrapper_lameEncode(JNIEnv *env, jclass cls,
        jbyteArray wavbuf, jint nsamples, jbyteArray mp3buf) {
    if (lame == NULL) return -1;
    jbyte *pcm = (*env)->GetByteArrayElements(env, wavbuf, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    jsize outSize = (*env)->GetArrayLength(env, mp3buf);
    int written = channel_count == 2
        ? lame_encode_buffer_interleaved(lame, (short *) pcm, nsamples, (unsigned char *) out, outSize)
        : lame_encode_buffer(lame, (short *) pcm, (short *) pcm, nsamples, (unsigned char *) out, outSize);
    (*env)->ReleaseByteArrayElements(env, wavbuf, pcm, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return written;
}

JNIEXPORT jint JNICALL Java_com_rallafen_LameWrapper_lameFlush(JNIEnv *env, jclass cls, jbyteArray mp3buf) {
    if (lame == NULL) return -1;
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    int written = lame_encode_flush(lame, (unsigned char *) out, (*env)->GetArrayLength(env, mp3buf));
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return written;
}
