/*
 * Keeps a MediaBrowserCompat connection to one service and, once connected, a
 * MediaControllerCompat whose events it forwards to every registered callback. connect creates and
 * starts the browser. onConnected then builds the controller, pushes its current metadata and
 * state, calls onMediaControllerReady and subscribes to the root, whose children arrive in
 * onChildrenLoaded. Suspension, session end and disconnect all pass through resetState, which
 * sends callbacks a null state and calls onDisconnected. getMediaController needs a finished
 * connection, so call connect first and wait for it to complete.
 */
package app.media;

import android.content.ComponentName;
import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects to a MediaBrowserService, subscribes to its root, and hands the session's metadata and
 * playback state to the registered MediaControllerCompat callbacks. Subclasses hook into
 * onMediaControllerReady and onChildrenLoaded.
 */
public class MediaBrowserHelper {
    private static final String TAG = "MediaBrowserHelper";

    private final Context context;
    private final Class<? extends MediaBrowserServiceCompat> serviceClass;
    /**
     * Every dispatch loops over a copy, so a callback may register or unregister callbacks while
     * it is being notified.
     */
    private final List<MediaControllerCompat.Callback> callbacks = new ArrayList<>();
    /**
     * Registered with each new controller and removed in disconnect.
     */
    private final ControllerCallback controllerCallback = new ControllerCallback();
    private final MediaBrowserCompat.SubscriptionCallback subscriptionCallback = new MediaBrowserCompat.SubscriptionCallback() {
        @Override
        public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
            MediaBrowserHelper.this.onChildrenLoaded(parentId, children);
        }
    };

    /**
     * Null until connect and again after disconnect. While it is set, connect does nothing,
     * whether the browser has connected or not.
     */
    private MediaBrowserCompat mediaBrowser;
    /**
     * Set in onConnected and cleared only in disconnect.
     */
    private MediaControllerCompat mediaController;

    public MediaBrowserHelper(Context context, Class<? extends MediaBrowserServiceCompat> serviceClass) {
        this.context = context;
        this.serviceClass = serviceClass;
    }

    public void connect() {
        if (mediaBrowser == null) {
            mediaBrowser = new MediaBrowserCompat(context, new ComponentName(context, serviceClass),
                    new ConnectionCallback(), null);
            mediaBrowser.connect();
        }
    }

    public void disconnect() {
        if (mediaController != null) {
            mediaController.unregisterCallback(controllerCallback);
            mediaController = null;
        }
        if (mediaBrowser != null) {
            // Also while still connecting, so that its onConnected does not come after this.
            mediaBrowser.disconnect();
            mediaBrowser = null;
        }
        // Runs even when nothing was connected, so callbacks still get a null state.
        resetState();
    }

    /** Throws IllegalStateException while not connected. */
    public MediaControllerCompat getMediaController() {
        if (mediaController == null) {
            throw new IllegalStateException("MediaController is null!");
        }
        return mediaController;
    }

    /** Null while not connected. */
    public MediaControllerCompat.TransportControls getTransportControls() {
        return mediaController == null ? null : mediaController.getTransportControls();
    }

    /** A callback registered while connected gets the current metadata and state at once. */
    public void registerCallback(MediaControllerCompat.Callback callback) {
        // Null and already-registered callbacks are ignored, so each callback gets one call per
        // event.
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
            // Before the connection completes, the callback gets nothing here and waits for
            // onConnected, which pushes the current values to all callbacks.
            if (mediaController != null) {
                MediaMetadataCompat metadata = mediaController.getMetadata();
                if (metadata != null) {
                    callback.onMetadataChanged(metadata);
                }
                PlaybackStateCompat state = mediaController.getPlaybackState();
                if (state != null) {
                    callback.onPlaybackStateChanged(state);
                }
            }
        }
    }

    public void unregisterCallback(MediaControllerCompat.Callback callback) {
        // Removing a callback that was never added does nothing.
        callbacks.remove(callback);
    }

    /** Called once the media controller exists, before the root is subscribed. */
    protected void onMediaControllerReady(MediaControllerCompat mediaController) {
    }

    /** Called with the children of the browser's root. */
    protected void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
    }

    /** Called when the connection is dropped; the callbacks get a null state. */
    protected void onDisconnected() {
    }

    private void resetState() {
        // Callbacks stay registered, so they receive events again after a later connection.
        for (MediaControllerCompat.Callback callback : new ArrayList<>(callbacks)) {
            callback.onPlaybackStateChanged(null);
        }
        onDisconnected();
    }

    private class ConnectionCallback extends MediaBrowserCompat.ConnectionCallback {
        @Override
        public void onConnected() {
            // Binds a new controller to the session token the browser received on this connection.
            mediaController = new MediaControllerCompat(context, mediaBrowser.getSessionToken());
            mediaController.registerCallback(controllerCallback);
            // Unlike in registerCallback, these values can be null here, so callbacks must accept
            // null metadata or a null state.
            controllerCallback.onMetadataChanged(mediaController.getMetadata());
            controllerCallback.onPlaybackStateChanged(mediaController.getPlaybackState());
            onMediaControllerReady(mediaController);
            // Subscribes after onMediaControllerReady, so subclasses get the controller before any
            // children arrive.
            mediaBrowser.subscribe(mediaBrowser.getRoot(), subscriptionCallback);
        }

        @Override
        public void onConnectionSuspended() {
            // The controller stays set and registered here; only disconnect removes it.
            resetState();
        }
    }

    private class ControllerCallback extends MediaControllerCompat.Callback {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            for (MediaControllerCompat.Callback callback : new ArrayList<>(callbacks)) {
                callback.onMetadataChanged(metadata);
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            for (MediaControllerCompat.Callback callback : new ArrayList<>(callbacks)) {
                callback.onPlaybackStateChanged(state);
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            for (MediaControllerCompat.Callback callback : new ArrayList<>(callbacks)) {
                callback.onRepeatModeChanged(repeatMode);
            }
        }

        @Override
        public void onShuffleModeChanged(int shuffleMode) {
            for (MediaControllerCompat.Callback callback : new ArrayList<>(callbacks)) {
                callback.onShuffleModeChanged(shuffleMode);
            }
        }

        @Override
        public void onSessionDestroyed() {
            // Callbacks get a null state from resetState and again from onPlaybackStateChanged,
            // and onDisconnected runs in between.
            resetState();
            onPlaybackStateChanged(null);
        }
    }
}
