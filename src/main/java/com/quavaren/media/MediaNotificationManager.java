/*
 * Keeps a playback notification in step with a MediaService's media session, and ties the
 * service's foreground state to it. startNotification builds the notification from the session's
 * current metadata and playback state and calls startForeground. The first build also creates a
 * controller for the session and registers a callback. From then on, new metadata rebuilds a
 * notification that is already shown, and any state other than playing or paused removes it
 * through stopNotification. The notification's button and its swipe-away send command intents to
 * MediaService.
 */
package com.quavaren.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

/**
 * The media notification: what plays (from the media session's metadata) with a play, pause or
 * stop button. While it shows, the service runs in the foreground.
 */
public class MediaNotificationManager {
    private static final String TAG = MediaNotificationManager.class.getSimpleName();
    /**
     * The same id goes to startForeground and cancel, so both address one notification.
     */
    public static final int NOTIFICATION_ID = 412;
    /**
     * On Android O and later the channel is created in the constructor, before any notification
     * uses it.
     */
    private static final String CHANNEL_ID = "com.quavaren.media.PLAYBACK";

    private final MediaService _service;
    private final NotificationManager _notificationManager;
    /**
     * True from a successful startNotification until the next stopNotification. It gates metadata
     * refreshes and makes repeated stops do nothing.
     */
    private boolean _isStarted = false;
    /**
     * Created lazily on the first build and kept afterwards, so the callback is registered once.
     */
    private MediaControllerCompat _controller;
    /** Follows the session: a shown notification takes each new metadata, and goes once playback stops. */
    private final MediaControllerCompat.Callback _sessionCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Metadata arriving before the notification is shown, or after it was stopped, does
            // not bring it up.
            if (_isStarted) {
                startNotification();
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat ignored) {
            // The state now, as a later start may have come before this report.
            PlaybackStateCompat state = _controller.getPlaybackState();
            if (state == null || (state.getState() != PlaybackStateCompat.STATE_PLAYING
                    && state.getState() != PlaybackStateCompat.STATE_PAUSED)) {
                stopNotification();
            }
        }
    };

    public MediaNotificationManager(MediaService service) {
        _service = service;
        _notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            _notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    service.getString(service.getApplicationInfo().labelRes), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /** Shows or refreshes the notification and puts the service in the foreground. */
    public void startNotification() {
        Notification notification = buildNotification();
        // With no session controller, nothing is shown and _isStarted keeps its value.
        if (notification == null) {
            return;
        }
        _service.startForeground(NOTIFICATION_ID, notification);
        _isStarted = true;
    }

    public void stopNotification() {
        if (_isStarted) {
            _isStarted = false;
            // Leaves the foreground and removes the notification in one step; the explicit cancel
            // also clears it by id.
            _service.stopForeground(true);
            _notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    private Notification buildNotification() {
        MediaControllerCompat controller;
        try {
            if (_controller == null) {
                // If the constructor throws, _controller stays null and the next build tries
                // again.
                _controller = new MediaControllerCompat(_service, _service.getSessionToken());
                _controller.registerCallback(_sessionCallback);
            }
            controller = _controller;
        } catch (RemoteException | RuntimeException e) {
            Log.e(TAG, "No media session for the notification: " + e.getMessage(), e);
            return null;
        }
        MediaMetadataCompat metadata = controller.getMetadata();
        PlaybackStateCompat state = controller.getPlaybackState();
        // A null state counts as not playing.
        boolean isPlaying = state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(_service, CHANNEL_ID)
                .setSmallIcon(isPlaying ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setContentIntent(controller.getSessionActivity())
                .setDeleteIntent(command("com.quavaren.media.STOP"));
        if (metadata != null) {
            MediaDescriptionCompat description = metadata.getDescription();
            builder.setContentTitle(description.getTitle()).setContentText(description.getSubtitle());
        }
        // Exactly one action is added. When not playing, it is Play, which sends RESUME. When
        // playing and the actions equal ACTION_PAUSE alone, it is Pause. Otherwise it is Stop; for
        // example, playing with ACTION_PAUSE|ACTION_STOP gives Stop.
        if (!isPlaying) {
            builder.addAction(android.R.drawable.ic_media_play, "Play", command("com.quavaren.media.RESUME"));
        } else if (state.getActions() == PlaybackStateCompat.ACTION_PAUSE) {
            builder.addAction(android.R.drawable.ic_media_pause, "Pause", command("com.quavaren.media.PAUSE"));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, "Stop", command("com.quavaren.media.STOP"));
        }
        return builder.build();
    }

    private PendingIntent command(String action) {
        Intent intent = new Intent(action, null, _service, MediaService.class);
        // Each action gets a request code from its hash. FLAG_UPDATE_CURRENT reuses the existing
        // PendingIntent for that action, and FLAG_IMMUTABLE keeps its intent from being altered
        // when it is sent.
        return PendingIntent.getService(_service, action.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
