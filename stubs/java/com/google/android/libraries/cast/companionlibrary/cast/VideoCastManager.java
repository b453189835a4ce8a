// Stand-in for the cast companion library's VideoCastManager: one simulated device session with a remote player (the library is not served).
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class VideoCastManager {
    private static VideoCastManager sInstance;

    protected String mApplicationId;
    protected MediaRouter mMediaRouter;
    protected MediaRouter.Callback mMediaRouterCallback = new MediaRouter.Callback() {
    };
    protected MediaRouteSelector mMediaRouteSelector;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<VideoCastConsumer> mConsumers = new ArrayList<>();
    private String mDeviceName;
    private String mSessionId;
    private MediaInfo mMediaInfo;
    private int mState = MediaStatus.PLAYER_STATE_IDLE;
    private int mIdleReason = MediaStatus.IDLE_REASON_NONE;
    private long mPosition;
    private long mPlayingSince;

    /**
     * targetActivity and dataNamespace are ignored here, whereas the library uses them for its
     * controller activity and custom data channel.
     */
    protected VideoCastManager(Context context, String applicationId, Class<?> targetActivity, String dataNamespace) {
        mApplicationId = applicationId;
        mMediaRouter = MediaRouter.getInstance(context);
        mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(mApplicationId)).build();
        mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }

    /**
     * Does nothing here; the library restarts the timer that reports playback progress to
     * consumers.
     */
    public void restartProgressTimer() {
    }

    public synchronized void addVideoCastConsumer(VideoCastConsumer consumer) {
        if (!mConsumers.contains(consumer)) {
            mConsumers.add(consumer);
        }
    }

    public synchronized void removeVideoCastConsumer(VideoCastConsumer consumer) {
        mConsumers.remove(consumer);
    }

    /** The user picked a device: connects, launches the receiver app and tells the consumers. */
    public void onDeviceSelected(String deviceName) {
        // Connects at once and always succeeds, with a random session id; the library connects to
        // the device asynchronously and can fail.
        mDeviceName = deviceName;
        mSessionId = UUID.randomUUID().toString();
        for (VideoCastConsumer consumer : consumers()) {
            consumer.onConnected();
        }
        for (VideoCastConsumer consumer : consumers()) {
            consumer.onApplicationConnected(new ApplicationMetadata(mApplicationId), mSessionId, true);
        }
    }

    public boolean isConnected() {
        return mSessionId != null;
    }

    public boolean isConnecting() {
        // Always false here, because connecting is instantaneous, unlike in the library.
        return false;
    }

    /** Consumers hear of the disconnect while the session can still be read, then it is dropped. */
    public void disconnect() {
        if (!isConnected()) {
            return;
        }
        for (VideoCastConsumer consumer : consumers()) {
            consumer.onDisconnected();
        }
        mSessionId = null;
        mDeviceName = null;
        mMediaInfo = null;
        mState = MediaStatus.PLAYER_STATE_IDLE;
        mIdleReason = MediaStatus.IDLE_REASON_NONE;
        mPosition = 0;
    }

    /**
     * The what flags are ignored; only the device name is cleared, and only while disconnected,
     * whereas the library clears the persisted items the flags select.
     */
    public void clearPersistedConnectionInfo(int what) {
        if (!isConnected()) {
            mDeviceName = null;
        }
    }

    /**
     * The load always reports status 0 in a post to the main looper, and it is skipped if a later
     * load or a stop replaced the media in the meantime; the library reports the receiver's actual
     * result.
     */
    public void loadMedia(MediaInfo media, boolean autoPlay, int position)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        mMediaInfo = media;
        mPosition = position;
        setState(MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_NONE);
        final MediaInfo loaded = media;
        final boolean play = autoPlay;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mMediaInfo == loaded) {
                    for (VideoCastConsumer consumer : consumers()) {
                        consumer.onMediaLoadResult(0);
                        consumer.onRemoteMediaPlayerMetadataUpdated();
                    }
                    setState(play ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED,
                            MediaStatus.IDLE_REASON_NONE);
                }
            }
        });
    }

    public void play() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkLoaded();
        setState(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
    }

    public void pause() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkLoaded();
        setState(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
    }

    public void stop() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkLoaded();
        setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
        mMediaInfo = null;
    }

    public void seek(int position) throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        mPosition = position;
        mPlayingSince = SystemClock.elapsedRealtime();
        notifyStatus();
    }

    public boolean isRemoteMediaLoaded() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return mMediaInfo != null;
    }

    public boolean isRemoteMediaPlaying() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return mState == MediaStatus.PLAYER_STATE_PLAYING || mState == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    public boolean isRemoteMediaPaused() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return mState == MediaStatus.PLAYER_STATE_PAUSED;
    }

    public long getCurrentMediaPosition() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return mState == MediaStatus.PLAYER_STATE_PLAYING
                ? mPosition + SystemClock.elapsedRealtime() - mPlayingSince : mPosition;
    }

    /**
     * Always 0 here; the library returns the remote stream's duration.
     */
    public long getMediaDuration() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return 0;
    }

    public MediaInfo getRemoteMediaInformation() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return mMediaInfo;
    }

    public int getPlaybackStatus() {
        return mState;
    }

    public int getIdleReason() {
        return mIdleReason;
    }

    private void setState(int state, int idleReason) {
        if (mState == MediaStatus.PLAYER_STATE_PLAYING) {
            mPosition += SystemClock.elapsedRealtime() - mPlayingSince;
        }
        mPlayingSince = SystemClock.elapsedRealtime();
        mState = state;
        mIdleReason = idleReason;
        notifyStatus();
    }

    private void notifyStatus() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isConnected()) {
                    for (VideoCastConsumer consumer : consumers()) {
                        consumer.onRemoteMediaPlayerStatusUpdated();
                    }
                }
            }
        });
    }

    /**
     * Only NoConnectionException is thrown here; the library also throws
     * TransientNetworkDisconnectionException while the connection is suspended.
     */
    private void checkConnectivity() throws NoConnectionException {
        if (!isConnected()) {
            throw new NoConnectionException("Not connected to a cast device");
        }
    }

    private void checkLoaded() throws CastException, NoConnectionException {
        checkConnectivity();
        if (mMediaInfo == null) {
            throw new CastException("No media loaded on the cast device");
        }
    }

    private synchronized List<VideoCastConsumer> consumers() {
        return new ArrayList<>(mConsumers);
    }
}
