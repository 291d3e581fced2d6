/*
 * Base class for the recorders. It holds the recording config, the output path, the gain, an
 * amplitude listener session and the current state, and passes callback data to registered
 * listeners. Subclasses implement prepare, start, pause, stop and the recorder release. abort()
 * deletes the output file, releases the recorder and then notifies the listeners. Adding and
 * notifying listeners are synchronized on the instance, so the listener list is only touched under
 * that lock.
 */
package app.recording2;

import android.util.Log;

import app.audio.Analytics;
import app.errors.UserFacingException;
import callbacks.MessageEvent;
import recorder.RecorderCallback;
import callbacks.RecorderCallbackData;
import callbacks.RecorderErrorData;
import recording.AmplitudeListener;
import recording.AnalyticsEvent;
import recording.RecorderState;
import recording.RecordingData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractRecorder{

    //region variables
    private List<RecorderCallback> listeners;
    /**
     * Amplitude listener set by setSession and cleared by releaseSession; it may be null at any
     * time.
     */
    AmplitudeListener session;
    /**
     * Volatile, so a state written on one thread is seen by readers on other threads without
     * locking.
     */
    protected volatile RecorderState state = RecorderState.UNINITIALIZED;
    String outputPath = null;
    double gain = 1f;
    final RecordingData config;
    //endregion

    AbstractRecorder(RecordingData config)
    {
        this.config = config;
        // This is an overridable call made from the constructor, so a subclass override runs
        // before that subclass's own field initializers and constructor body.
        initListeners();
    }

    public abstract void pause();

    public abstract boolean prepare(boolean append)
      throws IOException;

    public abstract void releaseRecorder();

    public abstract void start(boolean append);

    public abstract void stop();

    /**
     * The file is deleted before the recorder is released, and listeners hear about it only after
     * both steps; a null path skips only the deletion.
     */
    public void abort() {
        Log.d(getClass().getName(),"Aborting the recording...");
        if(outputPath != null) new File(outputPath).delete();
        releaseRecorder();
        notifyListeners(new RecorderCallbackData(3));
    }

    synchronized void addListener(RecorderCallback l)
    {
        // Null is ignored and a listener already in the list is not added twice, so each listener
        // gets each callback once.
        if(l == null) return;
        if(!listeners.contains(l))
            listeners.add(l);
    }

    public void releaseSession() {
        session = null;
    }

    String getOutputPath() {
        return outputPath;
    }

    public RecorderState getState() {
        return state;
    }

    void handleError(UserFacingException ufe)
    {
        // Prefers the user message and falls back to the exception's own message when the user
        // message is null or empty.
        String errorMessage = (ufe.getUserMessage() == null || "".equals(ufe.getUserMessage())) ?
          ufe.getMessage() : ufe.getUserMessage();
        Analytics.logEvent(new AnalyticsEvent("error", "high", "recordingError:" + errorMessage));
        // The analytics event is always logged, but listeners are told only when the exception has
        // a message; otherwise the stack trace is just printed.
        if(ufe.hasMessage())
            notifyListeners(new RecorderErrorData(ufe));
        else
            ufe.printStackTrace();
    }

    protected void initListeners()
    {
        listeners = new ArrayList<>();
    }

    synchronized void notifyListeners(RecorderCallbackData obj)
    {
        // Calls each listener in registration order on the calling thread while holding the
        // instance lock.
        for(RecorderCallback rcb : listeners)
            rcb.onCallback(obj);
    }

    void setSession(AmplitudeListener session) {
        this.session = session;
    }

    public void setGain(double gain) {
        this.gain = gain;
    }

    public void setOutputPath(String path)
    {
        this.outputPath = path;
    }

    protected void notifyMessage(String text, int level)
    {
        MessageEvent msg = new MessageEvent(text,level);
        notifyListeners(msg);
    }
}
