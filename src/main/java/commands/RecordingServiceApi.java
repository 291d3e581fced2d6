/*
 * The calls a client makes on the bound recording service: it reads the recording's path, timing,
 * amplitude and state, and drives the recorder through sendCommand.
 */
package commands;

import app.recording.RecordingState;

/**
 * What the bound recording service offers its clients (RecorderService.LocalBinder implements it).
 */
public interface RecordingServiceApi {
    /** Full path of the file being recorded, or "" with no recorder. */
    String getFilePath();

    long getElapsedTime();

    boolean isRecording();

    /** Runs a recording command (start, pause, resume, stop, abort) on the service's recorder. */
    void sendCommand(RecordingState recordingState);

    long getStopTime();

    boolean isPaused();

    int getMaxAmplitude();
}
