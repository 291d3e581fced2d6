/*
 * Checked exception with only a message, so callers must catch or declare it.
 */
package audiorec.com.audioreccommons.files.data;

/** A WAV file whose header cannot be read. */
public class WavFileException extends Exception {

    public WavFileException(String message) {
        super(message);
    }
}
