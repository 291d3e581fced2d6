/*
 * Records through an android MediaRecorder held in the protected recorder field, keeping the
 * inherited state in step with prepare, start, stop and release and reporting each outcome to the
 * listeners. setOutputPath passes the path to the recorder only while the state is INITIALIZING.
 * ErrorHandler reports a recorder error, cleans up according to the state it finds, and then sets
 * ERROR. Releasing runs on a new thread while the listeners are notified at once.
 */
package app.recording2;

import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;

import app.errors.UserFacingException;
import core.AppContext;
import callbacks.FileMessage;
import callbacks.RecorderCallbackData;
import recording.RecorderState;
import recording.RecordingData;
import com.audioRec.R;

import java.io.File;
import java.io.IOException;

public class MediaRecorderBackend extends AbstractRecorder {

    protected MediaRecorder recorder;
    protected ErrorHandler errorHandler;
    protected InfoHandler infoHandler;

    public MediaRecorderBackend(RecordingData config) {
        super(config);
    }

    @Override
    public void abort() {
        // The recorder is already stopped after stop() or an error, and null once released; as
        // in stop(), a failed stop does not keep the abort from finishing.
        if (recorder != null) {
            // MediaRecorder.stop() throws a RuntimeException when it is called in the wrong state,
            // so the exception is logged and the abort continues.
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                Log.e(MediaRecorderBackend.class.getName(), e.getMessage(), e);
            }
        }
        super.abort();
    }

    /**
     * Runs from the AbstractRecorder constructor. The handler fields have no initializers of their
     * own, so the objects created here survive the rest of construction.
     */
    @Override
    protected void initListeners() {
        super.initListeners();
        errorHandler = new ErrorHandler();
        infoHandler = new InfoHandler();
    }

    @Override
    public void pause() { }

    @Override
    public boolean prepare(boolean append)
      throws IOException
    {
        // The append flag is ignored. If prepare throws an IOException, the exception propagates
        // and the state stays unchanged.
        recorder.prepare();
        state = RecorderState.READY;
        Log.d(getClass().getName(),"STATE = READY");
        return true;
    }

    @Override
    public void releaseRecorder()
    {
        // The release runs on a separate thread. Listeners are notified below without waiting for
        // it, so the recorder may still be non-null when they hear of it.
        Thread t = new Thread(new Runnable(){
            @Override
            public void run()
            {
                if (recorder != null)
                {
                    try
                    {
                        Log.d(getClass().getName(), "Releasing AUDIO RECORDER...");
                        recorder.release();
                        Log.d(getClass().getName(), "AUDIO RECORDER released.");
                    }
                    catch (Exception e)
                    {
                        Log.e(getClass().getName(), e.getMessage(), e);
                    }
                    // Cleared after release so that later abort or release calls skip the already
                    // released recorder.
                    recorder = null;
                }
            }
        });
        t.start();

        notifyListeners(new RecorderCallbackData(4));
    }

    @Override
    public void setOutputPath(String path)
    {
        super.setOutputPath(path);
        // MediaRecorder takes its output file only before prepare, so the path reaches the
        // recorder only while the state is INITIALIZING. It is stored in either case.
        if (state == RecorderState.INITIALIZING)
        {
            Log.d(getClass().getName(), "Recording PATH is: " + outputPath);
            recorder.setOutputFile(outputPath);
        }
        else
        {
            Log.e(getClass().getName(), "Recording PATH could not be set");
        }
    }

    @Override
    public void start(boolean append)
    {
        try
        {
            recorder.start();
            state = RecorderState.RECORDING;
            Log.d(getClass().getName(),"STATE = RECORDING");
            Log.i(getClass().getName(),config.toString());
        }
        catch (Exception e)
        {
            Log.e(getClass().getName(), e.getMessage(), e);
            // On failure the state becomes ERROR and listeners get the callback and a localized
            // error. The recorder is released and the partial file deleted.
            state = RecorderState.ERROR;
            String userMessage = AppContext.context.getString(R.string.errorStartRecording) + '\n' + e.getMessage();
            notifyListeners(new RecorderCallbackData(5));
            handleError(new UserFacingException(e, e.getMessage(), userMessage));
            releaseRecorder();
            new File(outputPath).delete();
        }
    }

    @Override
    public void stop()
    {
        try
        {
            // MediaRecorder.stop() throws a RuntimeException, for example when it is called right
            // after start with no data recorded. That exception is logged, and the state still
            // becomes STOPPED and listeners still receive the file path.
            recorder.stop();
        }
        catch (RuntimeException e)
        {
            Log.e(MediaRecorderBackend.class.getName(),e.getMessage(),e);
        }
        Log.d(getClass().getName(),"STATE = STOPPED");
        state = RecorderState.STOPPED;
        notifyListeners(new FileMessage(outputPath));
    }

    public MediaRecorder getRecorder() {
        return recorder;
    }


    private class ErrorHandler implements MediaRecorder.OnErrorListener
    {
        private void notifyError(int what)
        {
            Bundle bundle = new Bundle();
            // Only the two listed codes get a user message; any other code yields an exception
            // with an empty bundle.
            if(what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN)
            {
                Log.e(getClass().getName(),"MEDIA_RECORDER_ERROR_UNKNOWN");
                bundle.putString("userMessage", AppContext.context.getString(R.string.errorMediaRecorder) + '\n' + "MEDIA_RECORDER_ERROR_UNKNOWN");
            }
            else
            if (what == MediaRecorder.MEDIA_ERROR_SERVER_DIED)
            {
                Log.e(getClass().getName(), "MEDIA_ERROR_SERVER_DIED");
                bundle.putString("userMessage", AppContext.context.getString(R.string.errorMediaRecorder) + '\n' + "MEDIA_ERROR_SERVER_DIED");
            }
            UserFacingException exc = new UserFacingException(4, bundle);
            handleError(exc);
        }

        @Override
        public void onError(MediaRecorder mr, int what, int extra)
        {
            // Reports only while preparing, ready or recording, so an error in any other state
            // only moves the state to ERROR.
            if(state == RecorderState.READY || state == RecorderState.INITIALIZING || state == RecorderState.RECORDING)
                notifyError(what);

            switch(state)
            {
                case INITIALIZING:
                case READY:
                    // Before recording has started, the recorder is released and the unfinished
                    // output file is deleted.
                    if (mr != null)
                    {
                        releaseRecorder();
                        new File(outputPath).delete();
                    }
                    break;
                case RECORDING:
                    if (mr != null)
                    {
                        try
                        {
                            // While recording, the recorder is stopped before release and the
                            // output file is kept.
                            mr.stop();
                        }
                        catch (Exception e)
                        {
                            Log.e(getClass().getName(), e.getMessage(), e);
                        }
                        releaseRecorder();
                    }
                    break;
            }
            state = RecorderState.ERROR;
        }
    }

    private class InfoHandler implements MediaRecorder.OnInfoListener
    {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            // Only logs the info code, at error level.
            Log.e(getClass().getName(),""+what);
        }
    }
}
