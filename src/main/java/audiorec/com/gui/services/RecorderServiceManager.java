/*
 * Keeps one process-wide link to the recording service. bindRecorderService starts the service and
 * binds to it. The inner connection stores the returned binder and sets bound, and
 * getRecorderService hands that binder out only while both are set. A successful connection is
 * announced with a local "RECORDER_SERVICE_BOUNDED" broadcast, which tells listeners when
 * getRecorderService will succeed. An unexpected disconnect clears the state and logs a critical
 * analytics event.
 */
package audiorec.com.gui.services;

import app.audio.Analytics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import commands.RecordingServiceApi;

import recording.AnalyticsEvent;

import core.AppContext;

/**
 * This class provides an interface to the recorder service used to execute recording operations
 */
public class RecorderServiceManager {

    /**
     * Set only by the connection callback; it is null until the service connects and null again
     * after an unexpected disconnect.
     */
    private  RecordingServiceApi recorderService = null;
    private  RecorderServiceConnection  connection = new RecorderServiceConnection();

    private static RecorderServiceManager  instance;

    private boolean  bound;

    /**
     * Hidden constructor; use getInstance() instead
     */
    private RecorderServiceManager(){ };

    /**
     * Creates the single instance on the first call and returns that same instance afterwards.
     */
    public static RecorderServiceManager getInstance(){
        if (instance == null){
            instance = new RecorderServiceManager();
        }
        return instance;
    }

    public void bindRecorderService(){
        // bound only turns true in onServiceConnected, so a second call made before the connection
        // arrives passes this check and starts and binds again.
        if ( !bound ) {
            Intent recorderService = new Intent( AppContext.context, RecorderService.class);
            // A service that is not yet running is started as a foreground service on Android O
            // and later; when it already runs, startService just delivers another start request.
            if (!RecorderService.isRunning){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    AppContext.context.startForegroundService( recorderService );
                else
                    AppContext.context.startService(recorderService );
            }
            else {
                AppContext.context.startService(recorderService);
            }
            // Binding is done in addition to starting, so the started service is not tied to this
            // binding alone.
            AppContext.context.bindService(recorderService, connection, Context.BIND_AUTO_CREATE);
        }
    }

    public void unbindRecorderService(  ){
        if (bound) {
            Log.d( RecorderServiceManager.class.getName(), "Unbinding from recorder service...");
            try {
                // If unbindService throws, the exception is only printed and bound stays true.
                AppContext.context.unbindService(connection);
                bound = false;
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    public RecordingServiceApi getRecorderService(){
        // Throws IllegalAccessError instead of returning null when the service is not bound or its
        // binder has been cleared.
        if (bound && recorderService != null){
            return recorderService;
        }
        else throw new IllegalAccessError();
    }

    public boolean isBound(){
        return bound;
    }

    private  class  RecorderServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // The cast assumes the binder is RecorderService's in-process LocalBinder, and that it
            // is usable as a RecordingServiceApi.
            recorderService = (RecorderService.LocalBinder)binder;
            bound = true;
            // Sent as a local broadcast, so only receivers inside this app learn that the service
            // is ready.
            Intent signalIntent = new Intent( "RECORDER_SERVICE_BOUNDED");
            LocalBroadcastManager.getInstance( AppContext.context ).sendBroadcast(signalIntent);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Android calls this when the service's process dies or is killed, not on a normal
            // unbind, so the state is reset and logged as a critical event.
            bound = false;
            recorderService = null;
            Analytics.logEvent(new AnalyticsEvent(
                    "error",
                    "critical",
                    "recorder_service_unexpected_stopped"
            ));
        }
    }
}
