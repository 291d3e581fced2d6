/*
 * Records to an MPEG-4 file with the AAC codec through the platform MediaRecorder, sharing the
 * MediaRecorderBackend flow. initListeners creates the recorder, attaches the inherited error and
 * info handlers, then sets channels, source, container and codec; a failure posts a message and
 * leaves state ERROR.
 */
package app.recording2;

import android.media.MediaRecorder;
import android.util.Log;

import app.audio.AudioSettings;
import core.AppContext;
import recording.RecorderState;
import recording.RecordingData;
import com.audioRec.R;

public class Mp4AacRecorder extends MediaRecorderBackend {

    public Mp4AacRecorder(RecordingData config) {
        super(config);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        try {
            recorder = new MediaRecorder();
            // State is set right after creation, so if a setter below throws, the catch overrides
            // it with ERROR.
            state = RecorderState.INITIALIZING;
            // Handlers are attached before configuration, so error and info events from this
            // recorder go to the inherited handlers.
            recorder.setOnErrorListener(errorHandler);
            recorder.setOnInfoListener(infoHandler);
            recorder.setAudioChannels(AudioSettings.toChannelCount(config.getChannelConfig()));
            recorder.setAudioSource(config.getAudioSourceConfig());
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            if (state != RecorderState.ERROR) {
                Log.d(this.getClass().getName(), "STATE = INITIALIZING");
            }
        } catch (Exception e) {
            // Same fallback as the AMR-WB recorder: a null message posts the localized init error
            // instead.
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
}
