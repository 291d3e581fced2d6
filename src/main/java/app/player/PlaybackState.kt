/*
 * Defines the three states that playback can be in.
 */
package app.player

enum class PlaybackState { PLAYING, PAUSED, STOPPED }
