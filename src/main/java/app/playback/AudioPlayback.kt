/*
 * Base class for a media player that ties playback to Android audio focus and to the
 * audio-becoming-noisy broadcast. tryResume requests focus, and only when it is granted does it
 * register the noisy receiver and call the subclass's onResume. stop and onBecomingNoisy undo this
 * by releasing focus and unregistering the receiver, then call onStop or onPause. The inner focus
 * helper reacts to focus changes. A transient loss pauses playback and sets playOnFocusGain, so a
 * later gain resumes it. Ducking lowers the volume to 0.2, and a full loss stops playback.
 */
package app.playback

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.support.v4.media.MediaMetadataCompat

abstract class AudioPlayback(context: Context) {
    /**
     * The application context is used both to register the receiver and to look up the audio
     * service, so the instance does not keep the caller's own context referenced.
     */
    private val context: Context = context.applicationContext
    private val noisyReceiver: BroadcastReceiver
    /**
     * Set to true only when focus is lost transiently during playback, so that the next
     * AUDIOFOCUS_GAIN resumes through tryResume. A gain or a full loss clears it.
     */
    private var playOnFocusGain = false
    private val audioManager: AudioManager = this.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val focusHelper: AudioFocusHelper = AudioFocusHelper()
    /**
     * Guards unregisterNoisyReceiver, because unregistering a receiver that is not registered
     * throws IllegalArgumentException.
     */
    private var receiverRegistered: Boolean = false

    var currentMetadata:MediaMetadataCompat? = null
    private set
    /** The session's repeat mode (REPEAT_MODE_*), handed in through setRepeatMode. */
    private var repeatMode = 0
    /** The session's shuffle mode (SHUFFLE_MODE_*), handed in through setShuffleMode. */
    private var shuffleMode = 0

    /** Playback position in milliseconds. */
    abstract val currentPosition: Int

    private fun registerNoisyReceiver() {
        context.registerReceiver(noisyReceiver, noisyFilter)
        receiverRegistered = true
    }

    private fun unregisterNoisyReceiver() {
        if (receiverRegistered) {
            context.unregisterReceiver(noisyReceiver)
            receiverRegistered = false
        }
    }

    /**
     * Pauses playback. When playOnFocusGain is set after a transient loss, focus is deliberately
     * kept so that the listener can still receive the later AUDIOFOCUS_GAIN and resume.
     */
    fun onBecomingNoisy() {
        if (!playOnFocusGain) {
            focusHelper.abandonFocus()
        }
        unregisterNoisyReceiver()
        onPause()
    }

    /**
     * Any request result other than granted does nothing, so playback stays paused and the noisy
     * receiver stays unregistered.
     */
    fun tryResume() {
        if (focusHelper.requestFocus()) {
            registerNoisyReceiver()
            onResume()
        }
    }

    protected abstract fun onResume()

    protected abstract fun onPause()

    protected abstract fun onStop()

    abstract fun isPlaying(): Boolean

    protected fun updateMetadata(metadata: MediaMetadataCompat?){
        currentMetadata = metadata
    }

    open fun setRepeatMode(mode: Int) {
        repeatMode = mode
    }

    fun setShuffleMode(mode: Int){
        shuffleMode = mode
    }

    fun getRepeatMode() = repeatMode

    fun getShuffleMode() = shuffleMode

    abstract fun start()

    /**
     * Does the same teardown as onBecomingNoisy, except that focus is released unconditionally.
     */
    fun stop() {
        focusHelper.abandonFocus()
        unregisterNoisyReceiver()
        onStop()
    }

    abstract fun seekTo(position: Long)

    abstract fun setVolume(volume: Float)

    abstract fun getState():Int

    abstract val duration: Int

    abstract fun setMetadata(metadata: MediaMetadataCompat)

    companion object {

        private val noisyFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
    }

    inner class AudioFocusHelper : AudioManager.OnAudioFocusChangeListener {

        private var focusRequest: AudioFocusRequest? = null

        /**
         * On API 26 and later, each call builds a new AudioFocusRequest and stores it, so that
         * abandonFocus releases the same request. Older APIs register this listener for
         * STREAM_MUSIC instead.
         */
        fun requestFocus(): Boolean {
            val result: Int
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focusRequest =
                    AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setOnAudioFocusChangeListener(this)
                        .setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build()
                        ).build()
                result = audioManager.requestAudioFocus(focusRequest!!)
            } else result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)

            return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        }

        /**
         * On API 26 and later this does nothing if requestFocus has never run, because
         * focusRequest is still null.
         */
        fun abandonFocus() {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
            else
                audioManager.abandonAudioFocus(this)
        }

        override fun onAudioFocusChange(focusChange: Int) {
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> {
                    // After a transient pause, the gain resumes playback. If playback continued
                    // while ducked, the gain restores full volume instead.
                    if(playOnFocusGain && !isPlaying())
                        tryResume()
                    else if(isPlaying())
                        setVolume(1.0f)

                    this@AudioPlayback.playOnFocusGain = false
                }
                // Permanent loss clears playOnFocusGain so that no later gain restarts playback,
                // then tears playback down through stop.
                AudioManager.AUDIOFOCUS_LOSS -> {
                    abandonFocus()
                    this@AudioPlayback.playOnFocusGain = false
                    stop()
                }
                // Only a loss during playback sets playOnFocusGain. A transient loss while paused
                // leaves it false, so the following gain does not start playback.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    if(isPlaying()) {
                        this@AudioPlayback.playOnFocusGain = true
                        onBecomingNoisy()
                    }
                }
                // Ducks to 20% volume. The AUDIOFOCUS_GAIN branch puts it back to 1.0 if playback
                // is still running.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> setVolume(0.2f)
            }
        }
    }

    init {
        // Re-checks the action and isPlaying, so a broadcast that arrives while paused is ignored.
        this.noisyReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY == intent.action && isPlaying())
                    onBecomingNoisy()
            }
        }
    }
}
