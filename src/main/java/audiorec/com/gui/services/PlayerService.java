/*
 * Bound playback service that owns one AudioPlayerController, created in onCreate and released in
 * onDestroy. Bound callers get the PlayerBinder, whose send2 queues Messages onto IncomingHandler;
 * codes 9 to 15 are commands to the player, 1 and 2 register and unregister client Messengers, and
 * 3 to 8 are player events that are sent on to every registered client. The clients list, the
 * player and the one audio focus listener are shared between the handler and the service. The
 * foreground notification is started on the resumed and started events when the preference allows,
 * and stopped on unregister, track completion, pause, stop, release and destroy.
 */
package audiorec.com.gui.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.j;
import android.util.Log;

import preferences.AppPreferences;
import audiorec.com.gui.bussinessLogic.core.Notifications;
import audiorec.com.gui.bussinessLogic.playback.model.PlaybackState;
import audiorec.com.gui.playback.AudioPlayerController;
import audiorec.com.gui.playback.HeadsetPlugReceiver;

import com.audioRec.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PlayerService extends Service {

    /**
     * Reply Messengers added by message 1 and dropped by message 2 or when sending to them throws
     * RemoteException; it is only changed inside handleMessage, so on the handler's thread.
     */
    private ArrayList<Messenger> clients = new ArrayList<>();
    /**
     * Built without a Looper, so it handles messages on the thread that constructs the service.
     */
    private IncomingHandler handler = new IncomingHandler(this);
    /**
     * The same binder is handed to every caller of onBind.
     */
    private PlayerBinder binder = new PlayerBinder(this);
    private HeadsetPlugReceiver headsetReceiver;
    /**
     * One listener object is used for every request and abandon call, because the AudioManager
     * matches an abandon to its request by listener.
     */
    private AudioFocusListener audioFocusListener = new AudioFocusListener();
    private AudioPlayerController player;
    private boolean running;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(PlayerService.class.getName(), "AudioPlayer Service CREATED");

        // Sets up the player and the headset receiver before any client can bind and send
        // commands.
        initPlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForegroundNotification();
        running = false;
        // Pairs with the registration in initPlayer; unregistering a receiver that was never
        // registered throws.
        unregisterReceiver(headsetReceiver);
        player.release();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(audioFocusListener);
        Log.d(PlayerService.class.getName(), "AudioPlayer Service DESTROYED");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills a started instance it is not recreated; the service is meant to live
        // through its bindings.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(PlayerService.class.getName(), "onLowMemorry() -> " + PlayerService.class.getName() + " !!!!!!!!!!!!!!");
        // Frees the player's resources but keeps the controller object, so the field stays
        // non-null.
        player.release();
    }

    private void initPlayer() {

        running = true;

        IntentFilter screenIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);

        headsetReceiver = new HeadsetPlugReceiver();
        // Headset plug broadcasts go to HeadsetPlugReceiver for as long as the service lives.
        registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        player = new AudioPlayerController();
    }

    /**
     * Does nothing when the show notifications preference is off; it defaults to on when the key
     * is unset. Notification id 2 is reused, so repeated calls replace one notification.
     */
    private void startForegroundNotification() {
        String key = this.getString(R.string.show_notifications_key);
        boolean show_notifications = AppPreferences.getInstance().getBoolean(key, true);

        if (show_notifications) {

            Log.d(getClass().getName(), "ForegroundSerive Started.");
            startForeground(2, new Notifications.NotificationBuilder(this, Notifications.NotificationType.PLAYER_STARTED).build());
        }
    }

    private void stopForegroundNotification() {

        Log.d(getClass().getName(), "ForegroundService Stooped.");
        // Passing true also removes the notification from the status bar.
        stopForeground(true);
    }

    /**
     * Positions outside 0 to the current duration are ignored, for example 61000 on a 60000 ms
     * track; any exception from the player, such as one thrown in a state where seeking is not
     * allowed, is logged and not passed on.
     */
    public void seekTo2(int pos) {
        try {
            if (player != null && player.getMediaPlayer() != null && pos <= player.getMediaPlayer().getDuration() && pos >= 0) {
                player.getMediaPlayer().seekTo(pos);
            }

        } catch (Exception e) {
            Log.e(getClass().getName(), e.getMessage(), e);
        }
    }

    public PlaybackState getPlaybackState() {
        return player.getPlaybackState();
    }

    /**
     * Returns 0 when the player or its MediaPlayer is missing or the call throws.
     */
    public int getDuration2() {
        int duration = 0;
        try {
            duration = player.getMediaPlayer().getDuration();
        } catch (Exception e) {
            // ignore
        }
        return duration;
    }

    /**
     * Same fallback to 0 as getDuration2.
     */
    public int getCurrentPosition2() {

        int position = 0;
        try {
            position = player.getMediaPlayer().getCurrentPosition();
        } catch (Exception e) {
            // ignore
        }
        return position;
    }

    /**
     * Null when the controller has not been created; callers must check.
     */
    public MediaPlayer getMediaPlayer() {
        return player == null ? null : player.getMediaPlayer();
    }

    /**
     * Reacts to no focus change; it only gives the request and abandon calls a shared identity.
     */
    private static class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

        public AudioFocusListener() {
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    }

    /**
     * Runs in the same process as its callers; messages given to send2 join the handler's queue
     * and are handled one at a time in the order sent.
     */
    static class PlayerBinder extends Binder {

        WeakReference<PlayerService> serviceRef;
        final PlayerService service;

        public PlayerBinder(PlayerService s) {

            serviceRef = new WeakReference<>(s);
            // The service is taken from the weak reference at once and kept in the final field,
            // which getService and send2 use.
            service = serviceRef.get();
        }

        PlayerService getService() {
            return service;
        }

        void send2(Message msg) {
            service.handler.sendMessage(msg);
        }
    }

    private static class IncomingHandler extends Handler {

        WeakReference<PlayerService> serviceRef;
        final PlayerService service;

        public IncomingHandler(PlayerService s) {

            serviceRef = new WeakReference<>(s);
            service = serviceRef.get();
        }

        /**
         * Codes outside 1 to 15 match no case and only reach the base Handler.
         */
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                // Register
                case 1:
                    Log.d(PlayerService.class.getName(), "Action received by the PlayerService -> MSG_REGISTER_CLIENT (" + msg.what + ")");
                    // ArrayList allows duplicates, so a Messenger registered twice receives each
                    // event twice, and a single message 2 removes only one copy.
                    service.clients.add(msg.replyTo);

                    Intent intent = new Intent("player_service_started");
                    // Announces the registration with an intent named player_service_started, sent
                    // through the helper returned by j.a for this service.
                    j.a(service).a(intent);
                    break;

                // Unregister
                case 2:
                    Log.d(PlayerService.class.getName(), "Action received by the PlayerService -> MSG_UNREGISTER_CLIENT (" + msg.what + ")");
                    // Drops the foreground notification even if other clients are still
                    // registered.
                    service.stopForegroundNotification();
                    service.clients.remove(msg.replyTo);
                    break;

                // EVENT -> PLAYER_RESUMED
                case 3:

                    // Goes to the foreground before telling clients, so playback keeps the
                    // notification while it runs.
                    service.startForegroundNotification();
                    Log.d(getClass().getName(), "Sending Message - EVENT -> PLAYER_RESUMED (" + msg.what + ")");
                    for (int i = service.clients.size() - 1; i >= 0; i--) {
                        // A fresh Message is obtained for each client, because one Message cannot
                        // be queued for more than one target.
                        Message m = Message.obtain(null, 3);
                        try {
                            service.clients.get(i).send(m);
                        } catch (RemoteException e) {
                            // The client is dead. Removing it from the list; we are going through the list from
                            // back to front so this is safe to do inside the loop.
                            service.clients.remove(i);
                            Log.e(getClass().getName(), e.getMessage(), e);
                        }
                    }
                    break;

                // EVENT -> PLAYER_STARTED
                case 4:
                    service.startForegroundNotification();
                    Log.d(getClass().getName(), "Sending Message - EVENT -> PLAYER_STARTED (" + msg.what + ")");
                    for (int i = service.clients.size() - 1; i >= 0; i--) {
                        Message m = Message.obtain(null, 4);
                        try {
                            service.clients.get(i).send(m);
                        } catch (RemoteException e) {

                            // The client is dead. Removing it from the list; we are going through the list from
                            // back to front so this is safe to do inside the loop.
                            service.clients.remove(i);
                            Log.e(getClass().getName(), e.getMessage(), e);
                        }
                    }
                    break;

                // EVENT -> PLAYER_PAUSED
                case 5:

                    AudioManager am = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
                    // Gives up audio focus on pause but leaves the foreground notification as it
                    // is.
                    am.abandonAudioFocus(service.audioFocusListener);
                    Log.d(getClass().getName(), "Sending Message - EVENT -> PLAYER_PAUSED (" + msg.what + ")");
                    for (int i = service.clients.size() - 1; i >= 0; i--) {
                        Message m = Message.obtain(null, 5);
                        try {
                            service.clients.get(i).send(m);
                        } catch (RemoteException e) {

                            // The client is dead. Removing it from the list; we are going through the list from
                            // back to front so this is safe to do inside the loop.
                            service.clients.remove(i);
                            Log.e(getClass().getName(), e.getMessage(), e);
                        }
                    }
                    break;

                // EVENT -> PLAYER_SOPPED
                case 6:

                    AudioManager audioM = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
                    // Stopping gives up audio focus the same way as pausing does.
                    audioM.abandonAudioFocus(service.audioFocusListener);

                    Log.d(getClass().getName(), "Sending Message - EVENT -> PLAYER_SOPPED (" + msg.what + ")");
                    for (int i = service.clients.size() - 1; i >= 0; i--) {
                        Message m = Message.obtain(null, 6);
                        try {
                            service.clients.get(i).send(m);
                        } catch (RemoteException e) {

                            // The client is dead. Removing it from the list; we are going through the list from
                            // back to front so this is safe to do inside the loop.
                            service.clients.remove(i);
                            Log.e(getClass().getName(), e.getMessage(), e);
                        }
                    }
                    break;
                // EVENT -> ON_TRACK_COMPLETED
                case 7:

                    // On completion the notification is removed while audio focus is kept.
                    service.stopForegroundNotification();
                    Log.d(getClass().getName(), "Sending Message - EVENT -> ON_TRACK_COMPLETED (" + msg.what + ")");
                    for (int i = service.clients.size() - 1; i >= 0; i--) {
                        Message m = Message.obtain(null, 7);
                        try {
                            service.clients.get(i).send(m);
                        } catch (RemoteException e) {

                            // The client is dead. Removing it from the list; we are going through the list from
                            // back to front so this is safe to do inside the loop.
                            service.clients.remove(i);
                            Log.e(getClass().getName(), e.getMessage(), e);
                        }
                    }
                    break;

                case 8:
                    // Only passes the release event on; focus and notification are left as they
                    // are.
                    Log.d(getClass().getName(), "Sending Message - EVENT -> ON_PLAYER_RELEASED (" + msg.what + ")");
                    for (int i = service.clients.size() - 1; i >= 0; i--) {
                        Message m = Message.obtain(null, 8);
                        try {
                            service.clients.get(i).send(m);
                        } catch (RemoteException e) {

                            // The client is dead. Removing it from the list; we are going through the list from
                            // back to front so this is safe to do inside the loop.
                            service.clients.remove(i);
                            Log.e(getClass().getName(), e.getMessage(), e);
                        }
                    }
                    break;

                case 9:
                    Log.d(PlayerService.class.getName(), "Action received by the PlayerService -> MSG_START_PLAYER (" + msg.what + ")");

                    // request the audio focus and start the player
                    AudioManager am1 = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
                    // The result of the focus request is not checked; start follows in every case.
                    am1.requestAudioFocus(service.audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

                    service.player.start();
                    break;

                case 10:
                    // The notification is removed before pausing; the paused event that follows is
                    // what gives up focus.
                    service.stopForegroundNotification();
                    Log.d(PlayerService.class.getName(), "Action received by the PlayerService -> MSG_PAUSE_PLAYER (" + msg.what + ")");
                    service.player.pause();
                    break;

                case 11:
                    service.stopForegroundNotification();
                    Log.d(PlayerService.class.getName(), "Action received by the PlayerService -> MSG_STOP_PLAYER (" + msg.what + ")");
                    // Unlike pause, stop is sent to the player after the notification is dropped,
                    // and focus is given up by the stopped event.
                    service.player.stop();
                    break;

                case 12:
                    service.stopForegroundNotification();
                    Log.d(PlayerService.class.getName(), "Action received by the PlayerService -> MSG_RELEASE_PLAYER (" + msg.what + ")");
                    // The only command here that checks for a null player before calling it.
                    if (service.player != null)
                        service.player.release();
                    break;

                case 13:
                    Log.d(PlayerService.class.getName(), "Action received by the PlayerService -> MSG_NEXT_TRACK (" + msg.what + ")");

                    // request the audio focus and play the next track
                    AudioManager am2 = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
                    // Asks for focus again before the next track, as start does, since a pause or
                    // stop may have given it up.
                    am2.requestAudioFocus(service.audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

                    service.player.playNextTrack();
                    break;

                case 14:
                    Log.d(PlayerService.class.getName(), "Action received by the PlayerService -> MSG_ENABLE_LOOP (" + msg.what + ")");
                    // The loop flag is only set when a controller exists.
                    if (service.player != null)
                        service.player.setLoop(true);
                    break;

                case 15:
                    Log.d(PlayerService.class.getName(), "Action received by the PlayerService -> MSG_DISABLE_LOOP (" + msg.what + ")");
                    if (service.player != null)
                        service.player.setLoop(false);
                    break;

            }
            super.handleMessage(msg);
        }
    }
}
