/*
 * Checks PcmRecorder's state rules through its public calls. Each test builds a recorder with a
 * fixed PCM configuration, a listener and an output file in the app's files folder. It then drives
 * start, prepare, pause and stop and reads the state alongside the callbacks collected in order.
 */
package app.recording2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.audioRec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import callbacks.RecorderCallbackData;
import callbacks.RecorderErrorData;
import recording.RecorderState;
import recording.RecordingData;
import settings.AudioEncodingType;

/** The PCM back end's state rules and its error path to the user. */
@RunWith(RobolectricTestRunner.class)
public class PcmRecorderTest {

    /**
     * Every callback the recorder sends, in arrival order; JUnit makes a new instance per test, so
     * each test starts with an empty list.
     */
    private final List<RecorderCallbackData> events = new ArrayList<>();

    private PcmRecorder recorder() {
        RecordingData data = new RecordingData.Builder().withMediaSource(AudioEncodingType.AudioCodec.PCM)
                .withAudioSourceConfig(1).withChannelConfig(16).withSampleRate(44100).withBitRate(128).build();
        PcmRecorder recorder = new PcmRecorder(data);
        // The listener is added before any other call, so the first event of start or prepare
        // lands at index 0.
        recorder.addListener(events::add);
        recorder.setOutputPath(new File(RuntimeEnvironment.getApplication().getFilesDir(), "r.wav").getPath());
        return recorder;
    }

    @Test
    public void startBeforePrepareFailsWithUserMessage() {
        PcmRecorder recorder = recorder();
        recorder.start(false);
        assertEquals(RecorderState.ERROR, recorder.getState());
        // The type-5 event comes first and the error second; the cast below fails if that order
        // changes.
        assertEquals(5, events.get(0).getType());
        RecorderErrorData error = (RecorderErrorData) events.get(1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.recorderNotReady), error.getError().getMessage());
    }

    @Test
    public void prepareOnlyOnceAndStopOrPauseOnlyWhileRecording() throws Exception {
        PcmRecorder recorder = recorder();
        assertTrue(recorder.prepare(false));
        assertEquals(RecorderState.READY, recorder.getState());
        // pausing a recorder that is not recording changes nothing
        recorder.pause();
        assertEquals(RecorderState.READY, recorder.getState());
        // Stop while only READY is not a normal stop: it moves the recorder to ERROR, and prepare
        // is then refused.
        recorder.stop();
        assertEquals(RecorderState.ERROR, recorder.getState());
        try {
            recorder.prepare(false);
            fail();
        } catch (IllegalStateException expected) {
            assertEquals(RecorderState.ERROR, recorder.getState());
        }
        // Releases the session the successful prepare opened.
        recorder.releaseSession();
    }
}
