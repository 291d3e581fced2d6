/*
 * Records audio to a 3GPP file with the AMR-WB codec through the platform MediaRecorder, on top of
 * the shared MediaRecorderBackend flow. initListeners builds and configures the recorder from the
 * RecordingData and sets state to INITIALIZING on success, or reports the failure and sets ERROR.
 * start defers to the base class and then notifies listeners only if recording actually began.
 */
package app.recording2;

import android.media.MediaRecorder;
import android.util.Log;

import app.audio.AudioSettings;
import callbacks.RecorderDataCallback;
import core.AppContext;
import recording.RecorderState;
import recording.RecordingData;
import com.audioRec.R;

public class AmrWbRecorder extends MediaRecorderBackend {

    public AmrWbRecorder(RecordingData config) {
        super(config);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // Any exception from creating or configuring the recorder lands in the catch, so state
        // ends as ERROR instead of INITIALIZING.
        try {
            recorder = new MediaRecorder();
            recorder.setAudioChannels(AudioSettings.toChannelCount(config.getChannelConfig()));
            recorder.setAudioSource(config.getAudioSourceConfig());
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
            recorder.setAudioSamplingRate(config.getSampleRate());
            recorder.setAudioEncodingBitRate(config.getBitRate());
            state = RecorderState.INITIALIZING;
            Log.d(this.getClass().getName(), "STATE = INITIALIZING");
        } catch (Exception e) {
            // A null exception message falls back to the localized init error string, so a message
            // is posted in both branches.
            if (e.getMessage() != null) {
                Log.e(getClass().getName(), e.getMessage());
                notifyMessage(e.getMessage(), 1);
            } else {
                Log.e(getClass().getName(), "Unknown error occured while initializing recording");
                notifyMessage(AppContext.context.getString(R.string.recordingInitError),
                        1);
            }
            Log.d(this.getClass().getName(), "STATE = ERROR (line 214)");
            state = RecorderState.ERROR;
        }
    }

    @Override
    public void start(boolean append) {
        super.start(append);
        // Only a start that left the state RECORDING notifies listeners; a failed start sends no
        // callback.
        if (state == RecorderState.RECORDING) {
            notifyListeners(new RecorderDataCallback(false));
        }
    }
}
