/*
 * Runs audio playback as an Android service that is both started and bound. The static play, stop,
 * pause, resume and restart helpers and PlayStreamCommandBuilder send intents, and onStartCommand
 * routes each one to playTriton, play, stop, pause, resume or restartLastStream. Every path that
 * creates a local player first releases the others, so at most one of MediaPlayer, StreamPlayer or
 * TritonPlayer exists; a connected cast session can take the stream instead through
 * QuavarenCastManager. The flags _isPreparing, _pauseWhenPrepared, _isPaused and _isCancelled
 * carry a request made during preparation into the player's first ready callback. Song titles from
 * in-stream metadata, Live365Metadata polling or Triton cue points pass through onNewSong, and
 * every state change goes out as a local broadcast and as MediaSession state.
 */
package com.quavaren.media;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.images.WebImage;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.quavaren.media.cast.QuavarenCastManager;
import com.quavaren.media.volley.AlbumArtLinkRequest;
import com.quavaren.newmedialibrary.R;
import com.quavaren.volley.QuavaRenVolley;
import com.nielsen.app.sdk.AppSdk;
import com.tritondigital.player.TritonPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service is the listener for every player it creates, so each MediaPlayer, StreamPlayer and
 * TritonPlayer reports back to this one instance. Response.Listener<String> and
 * Response.ErrorListener serve AlbumArtLinkRequest, and IMetadataListener delivers in-stream
 * titles to onMetadataReceived.
 */
public class MediaService extends Service
        implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, Response.ErrorListener,
        Response.Listener<String>, MetadataInputStream.IMetadataListener,
        StreamPlayer.StreamPlayerListener, com.tritondigital.player.MediaPlayer.OnCuePointReceivedListener,
        com.tritondigital.player.MediaPlayer.OnMediaPlayerStateChangedListener {
    private static final String TAG = MediaService.class.getSimpleName();
    
    /**
     * True on Jelly Bean and later. There, LIVE_STREAM playback goes to StreamPlayer and an
     * ADTS_STREAM extra is honoured. On older releases every non-Triton type uses MediaPlayer and
     * the ADTS address is ignored. initializeMediaPlayer, play, pause, resume, getDuration and
     * seekTo all branch on it.
     */
    private static final boolean USE_STREAM_PLAYER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

    /**
     * Below Lollipop the MediaButtonReceiver component is registered with AudioManager each time
     * audio focus is requested, and it is unregistered in cleanup.
     */
    private static final boolean USE_MEDIA_BUTTONS = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

    private final LocalBinder _binder = new LocalBinder();

    /**
     * Created in onCreate and released only in cleanup. Every broadcast helper also pushes
     * playback state or metadata into it.
     */
    private MediaSessionCompat _mediaSession;
    private ComponentName _mediaEventReceiver;
    /**
     * The album art lookup most recently started by onNewSong. It is cancelled whenever a new song
     * arrives or playback stops or fails, so a late reply cannot publish an earlier song.
     * onResponse reads its song back from this field.
     */
    private AlbumArtLinkRequest _albumArtLinkRequest;
    /**
     * At most one TuneGenie lookup runs at a time, because getTuneGenieInfo cancels the previous
     * one before replacing it.
     */
    private TuneGenieRequest _tuneGenieRequest;

    private SongManager _songManager;
    
    /**
     * Used for podcasts and files, and for live streams below Jelly Bean. Like the two player
     * fields below it, it is null whenever that player is not the current one.
     */
    private MediaPlayer _mediaPlayer;

    // Native implementation
    private StreamPlayer _streamPlayer;

    // Triton implementation
    private TritonPlayer _tritonPlayer;

    /**
     * Set by initializeNielsen only when both Nielsen extras arrive, and cleared by clearNielsen.
     * startNielsen and stopNielsen do nothing for measurement while it is null.
     */
    private AppSdk _nielsen;
    /**
     * Runs only between startNielsen and stopNielsen, and it is interrupted and dropped on every
     * stop, pause, error and completion path.
     */
    private PlayerPositionUpdaterThread _playerPositionUpdaterThread;
    /**
     * The app info that built _nielsen. A PLAY request with different info replaces the SDK
     * instance, while the same info keeps the instance and only swaps _nielsenMetadata.
     */
    private String _nielsenAppInfo;
    private String _nielsenMetadata;

    private ImageLoader _imageLoader;
    /**
     * Created in onCreate and shared by album art, custom metadata polling and TuneGenie requests.
     */
    private RequestQueue _requestQueue;

    /**
     * The address actually handed to the player: the stream resolved from a .pls or .m3u file, the
     * ADTS address, or the triton: URI string. restartLastStream and the cast handoff replay from
     * it.
     */
    private String _lastStreamUrl;
    /**
     * The address the caller asked for. play sets it only when isOriginalMediaUrl is true, so
     * after playlist resolution it still holds the playlist address. Every broadcast sends it as
     * STREAM_URL, which lets listeners match events to what they requested.
     */
    private String _originalStreamUrl;
    /**
     * Read fresh from REMOTE_URI on each PLAY, so it becomes null when that extra is absent. For
     * an ADTS stream it falls back to the intent data. When set, buildStreamMediaInfo casts this
     * address instead of _lastStreamUrl.
     */
    private String _originalRemoteUrl;
    /**
     * When non-empty, each song goes through TuneGenieRequest before it is added to the playlist
     * and broadcast.
     */
    private String _lastTuneGenieLink;
    private String _lastStreamName;
    private String _lastStreamImageLink;
    private String _lastMetadata = "";
    private Song _lastSong;
    /**
     * Zero means no id. In that case addToPlaylist keys the song by stream name instead.
     */
    private int _lastStreamId = 0;
    /**
     * These settings of the last play call are replayed unchanged by restartLastStream, by
     * regaining audio focus and by falling back from cast, and they are sent to the cast device
     * through buildCustomCastData.
     */
    private String _lastMetadataDelimiter = " - ";
    private boolean _lastMetadataArtistFirst = true;
    private boolean _lastCaptureMetadata = false;
    private boolean _lastIsAdtsStream = false;
    private StreamType _lastStreamType;
    private Pattern _lastRequireMetaPattern;

    /**
     * True from the start of play or playTriton until the player's first ready, error or cancel
     * callback. While it is true, isNormalPlaying reports playing, and stop or pause only set
     * flags for that callback to act on.
     */
    private boolean _isPreparing = false;
    /**
     * Set by pause during preparation or by cast fallback. The ready callback then pauses, seeking
     * first for a podcast, instead of starting playback.
     */
    private boolean _pauseWhenPrepared = false;
    private boolean _isPaused = false;
    /**
     * Set by stopNormal while a player is preparing. The ready callback then stops the player
     * instead of starting it, and the playlist tasks in play drop their result.
     */
    private boolean _isCancelled = false;
    private boolean _wasCompleted = false;
    /**
     * Focus is requested only when this is false. Transient losses leave it true, so resuming
     * after a duck does not ask again; a permanent loss clears it.
     */
    private boolean _hasAudioFocus = false;
    /**
     * Set when a transient focus loss stopped or paused active playback, so that only that
     * playback is brought back on AUDIOFOCUS_GAIN.
     */
    private boolean _wasPlayingBeforeDuck = false;
    /**
     * True while the cast device reports playing, paused or buffering. onDisconnected restarts
     * local playback only if it is set.
     */
    private boolean _wasCasting = false;

    /**
     * Position in milliseconds carried between local and cast playback. playCast and the podcast
     * branches of the ready callbacks consume it once and then set it back to 0, so a later play
     * starts from the beginning.
     */
    private int _castStartupPosition = 0;

    private NoisyAudioStreamReceiver _noisyAudioStreamReceiver;
    private ConnectivityActionReceiver _connectivityActionReceiver;

    /**
     * A local proxy that the player reads through when metadata is captured without Live365
     * polling or ADTS. play creates it lazily and restarts it if it is no longer alive.
     */
    private MetadataStreamProxy _proxy;

    private QuavarenCastManager _castManager;
    private VideoCastConsumer _castConsumer = new VideoCastConsumerImpl() {
        // Hands local playback to the cast device. For example, a podcast paused at 42000 ms
        // records 42000, stops locally, and pauseCast finds no remote media, so playCast(false)
        // loads it at 42000 without starting. A playing live stream is loaded at 0 and started. A
        // stopped player is left alone, and a playing Triton stream is refused.
        @Override
        public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
            Log.d(TAG, "onApplicationConnected");
            if (_lastStreamType != StreamType.TRITON) {
                if (isPaused()) {
                    _castStartupPosition = getNormalPosition();
                    Log.d(TAG, "paused at position " + _castStartupPosition);
                    // Passing false suppresses the STOPPED broadcast after a stop, so listeners
                    // see the handoff as continuous. stopNormal still broadcasts STOPPED if the
                    // player was only preparing.
                    stopNormal(false);
                    pauseCast();
                } else if (isNormalPlaying()) {
                    if (_lastStreamType == StreamType.PODCAST) {
                        _castStartupPosition = getNormalPosition();
                    } else {
                        _castStartupPosition = 0;
                    }
                    stopNormal(false);
                    playCast(true);
                }
            } else if (isNormalPlaying()) {
                // TritonPlayer streams cannot be cast, so the session is dropped and local
                // playback continues.
                Toast.makeText(MediaService.this, R.string.mediaplayer_stream_not_supported_on_cast, Toast.LENGTH_LONG).show();
                _castManager.disconnect();
            }
        }

        @Override
        public void onApplicationConnectionFailed(int errorCode) {
            Log.d(TAG, "onApplicationConnectionFailed: " + errorCode);
        }

        @Override
        public void onApplicationStatusChanged(String appStatus) {
            Log.d(TAG, "onApplicationStatusChanged: " + appStatus);
        }

        @Override
        public void onApplicationDisconnected(int errorCode) {
            Log.d(TAG, "onApplicationDisconnected: " + errorCode);
        }
        
        @Override
        public void onRemoteMediaPlayerMetadataUpdated() {
            Log.d(TAG, "onRemoteMediaPlayerMetdataUpdated");
        }

        @Override
        public void onRemoteMediaPlayerStatusUpdated() {
            // Maps the remote player state to the same broadcasts that local playback sends.
            updateCastPlaybackState();
        }

        @Override
        public void onApplicationStopFailed(int errorCode) {
            Log.d(TAG, "onApplicationStopFailed: " + errorCode);
        }

        @Override
        public void onMediaLoadResult(int statusCode) {
            Log.d(TAG, "onMediaLoadResult: " + statusCode);
        }

        @Override
        public void onConnected() {
            Log.d(TAG, "onConnected");
        }

        // Falls back to local playback when the cast session ends. A podcast resumes at the remote
        // position, and a live stream restarts from 0.
        @Override
        public void onDisconnected() {
            Log.d(TAG, "onDisconnected");
            if (_wasCasting) {
                boolean isRemoteMediaPaused = false;
                if (_lastStreamType == StreamType.PODCAST) {
                    try {
                        _castStartupPosition = (int) _castManager.getCurrentMediaPosition();
                        isRemoteMediaPaused = _castManager.isRemoteMediaPaused();
                    } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                        Log.w(TAG, "Exception getting current media position on disconnect: " + e.getMessage(), e);
                        _castStartupPosition = 0;
                    }
                } else {
                    _castStartupPosition = 0;
                }
                // checkCast is false so the stream is not sent back to a cast manager that may
                // still report itself connected. isOriginalMediaUrl is false so _originalStreamUrl
                // stays as it was.
                play(false, _lastStreamUrl, _lastStreamType, _lastStreamId, _lastStreamName, _lastStreamImageLink,
                        _lastCaptureMetadata, _lastMetadataDelimiter, _lastMetadataArtistFirst, _lastRequireMetaPattern, _lastIsAdtsStream, false);
                // This must come after play, because play clears _pauseWhenPrepared and _isPaused
                // when it starts. Setting them here makes the ready callback seek and pause
                // instead of playing.
                if (isRemoteMediaPaused) {
                    _pauseWhenPrepared = true;
                    _isPaused = true;
                }
            }
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Log.d(TAG, "onConnectionFailed: " + result.getErrorCode());
        }

        @Override
        public void onConnectionSuspended(int cause) {
            Log.d(TAG, "onConnectionSuspended: " + cause);
        }

        @Override
        public void onConnectivityRecovered() {
            Log.d(TAG, "onConnectivityRecovered");
        }

        @Override
        public void onReconnectionStatusChanged(int status) {
            Log.d(TAG, "onReconnectionStatusChanged: " + status);
        }
    };

    private final CustomMetadataListener _customMetadataListener = new CustomMetadataListener();
    /**
     * Live365 address being polled. Setting it to null ends the poll chain, because both the
     * runnable and CustomMetadataListener check it before queuing more work.
     */
    private String _customMetadataUrl;
    private Live365Metadata.Live365MetadataRequest _customMetadataRequest;
    /**
     * Created while the service is being constructed on the main thread, so every posted runnable,
     * including the network restarts, runs there.
     */
    private final Handler _handler = new Handler();
    /**
     * Cancels any request still in flight before queuing a new one, so only one poll is
     * outstanding. CustomMetadataListener reposts this runnable after each reply.
     */
    private final Runnable _customMetadataHandler = new Runnable() {
        @Override
        public void run() {
            if (_customMetadataRequest != null) {
                _customMetadataRequest.cancel();
            }
            if (_customMetadataUrl != null && _requestQueue != null) {
                _customMetadataRequest = new Live365Metadata.Live365MetadataRequest(_customMetadataUrl,
                        _customMetadataListener, _customMetadataListener);
                _requestQueue.add(_customMetadataRequest);
            }
        }
    };

    private Map<String,String> _fullMetadata;
    
    /**
     * The type decides the player (StreamPlayer, MediaPlayer or TritonPlayer). It also decides
     * whether pause requests pause (PODCAST) or stop (the others), the cast stream type, and
     * whether Nielsen measures (LIVE_STREAM and TRITON only).
     */
    public enum StreamType {
        LIVE_STREAM,
        PODCAST,
        TRITON
    }

    /**
     * Builds an opaque triton: URI whose scheme-specific part joins the four ids with '/' and
     * whose fragment holds banners. createStationBundle splits it back apart, so an id that itself
     * contains '/' yields no station.
     */
    public static Uri buildTritonUri(String broadcasterId, String appId, String stationId, String callsign, String banners) {
        return Uri.fromParts("triton", String.format(Locale.getDefault(), "%1$s/%2$s/%3$s/%4$s", broadcasterId, appId, stationId, callsign), banners);
    }

    public static void playTritonStream(Context context, String broadcasterId, String appId, String stationId,
                                        String callsign, int streamId, String streamName, String streamImageLink,
                                        String banners) {
        // The intent still carries STREAM_TYPE LIVE_STREAM, but onStartCommand checks the triton
        // scheme first, so the type extra is ignored for these URIs.
        playStream(context, buildTritonUri(broadcasterId, appId, stationId, callsign, banners), streamId,
                streamName, streamImageLink, " - ", true, null, null, null);
    }

    public static void playTritonStream(Context context, String broadcasterId, String appId, String stationId,
                                        String callsign, int streamId, String streamName, String streamImageLink,
                                        String banners, String nielsenAppInfo, String nielsenMetadata) {
        playStream(context, buildTritonUri(broadcasterId, appId, stationId, callsign, banners), streamId,
                streamName, streamImageLink, " - ", true, null, nielsenAppInfo, nielsenMetadata);
    }

    public static void playStream(Context context, Uri streamUri, String streamName) {
        playStream(context, streamUri, 0, streamName, null, " - ", true, null, null, null);
    }

    /**
     * Null Nielsen values still set their keys, so onStartCommand goes to initializeNielsen, which
     * clears measurement. No TUNE_GENIE_LINK key is set, so TuneGenie lookups are switched off for
     * this stream.
     */
    public static void playStream(Context context, Uri streamUri, int streamId, String streamName,
                                  String streamImageLink, String metadataDelimiter, boolean isArtistFirst,
                                  String[] metaRequireList, String nielsenAppInfo, String nielsenMetadata) {
        Intent playIntent = new Intent("com.quavaren.media.PLAY", streamUri, context, MediaService.class);
        playIntent.putExtra("com.quavaren.media.STREAM_ID", streamId);
        playIntent.putExtra("com.quavaren.media.STREAM_NAME", streamName);
        playIntent.putExtra("com.quavaren.media.STREAM_IMAGE_LINK", streamImageLink);
        playIntent.putExtra("com.quavaren.media.STREAM_TYPE", StreamType.LIVE_STREAM.name());
        playIntent.putExtra("com.quavaren.media.CAPTURE_METADATA", true);
        playIntent.putExtra("com.quavaren.media.METADATA_DELIMITER", metadataDelimiter);
        playIntent.putExtra("com.quavaren.media.METADATA_ARTIST_FIRST", isArtistFirst);
        playIntent.putExtra("com.quavaren.media.META_REQUIRE_LIST", metaRequireList);
        playIntent.putExtra("com.quavaren.media.NIELSEN_APP_INFO", nielsenAppInfo);
        playIntent.putExtra("com.quavaren.media.NIELSEN_METADATA", nielsenMetadata);
        context.startService(playIntent);
    }

    public static void playPodcast(Context context, Uri podcastUri, String streamName) {
        playPodcast(context, podcastUri, streamName, null);
    }

    /**
     * No STREAM_ID is sent, so the id falls back to 0 and songs are keyed by name. No Nielsen key
     * is sent either, so onStartCommand clears measurement.
     */
    public static void playPodcast(Context context, Uri podcastUri, String streamName, String streamImageLink) {
        Intent playIntent = new Intent("com.quavaren.media.PLAY", podcastUri, context, MediaService.class);
        playIntent.putExtra("com.quavaren.media.STREAM_NAME", streamName);
        playIntent.putExtra("com.quavaren.media.STREAM_IMAGE_LINK", streamImageLink);
        playIntent.putExtra("com.quavaren.media.STREAM_TYPE", StreamType.PODCAST.name());
        playIntent.putExtra("com.quavaren.media.CAPTURE_METADATA", false);
        context.startService(playIntent);
    }

    /**
     * The local fileUri is played on the device, while remoteUri becomes _originalRemoteUrl, which
     * buildStreamMediaInfo sends to a cast device instead.
     */
    public static void playFile(Context context, Uri fileUri, String remoteUri, String streamName, String streamImageLink) {
        Intent playIntent = new Intent("com.quavaren.media.PLAY", fileUri, context, MediaService.class);
        playIntent.putExtra("com.quavaren.media.STREAM_NAME", streamName);
        playIntent.putExtra("com.quavaren.media.STREAM_IMAGE_LINK", streamImageLink);
        playIntent.putExtra("com.quavaren.media.STREAM_TYPE", StreamType.PODCAST.name());
        playIntent.putExtra("com.quavaren.media.REMOTE_URI", remoteUri);
        playIntent.putExtra("com.quavaren.media.CAPTURE_METADATA", false);
        context.startService(playIntent);
    }

    /**
     * Restarts the last stream.
     */
    public static void restart(Context context) {
        // On a fresh service instance nothing has been played yet, so restartLastStream does
        // nothing.
        Intent restartIntent = new Intent("com.quavaren.media.RESTART", null, context, MediaService.class);
        context.startService(restartIntent);
    }

    public static void stop(Context context) {
        // Also cancels any network restart that ConnectivityActionReceiver has armed, because
        // onStartCommand resets it before stopping.
        Intent stopIntent = new Intent("com.quavaren.media.STOP", null, context, MediaService.class);
        context.startService(stopIntent);
    }

    public static void pause(Context context) {
        Intent pauseIntent = new Intent("com.quavaren.media.PAUSE", null, context, MediaService.class);
        context.startService(pauseIntent);
    }

    public static void resume(Context context) {
        Intent resumeIntent = new Intent("com.quavaren.media.RESUME", null, context, MediaService.class);
        context.startService(resumeIntent);
    }

    /**
     * Sets up shared services and the session. _mediaEventReceiver must exist before
     * createMediaSession, which passes it to the session constructor. The session must exist
     * before setSessionActivity below, and the cast consumer is registered last.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        _requestQueue = QuavaRenVolley.newRequestQueue(this);
        _imageLoader = new ImageLoader(_requestQueue, QuavaRenVolley.getSharedImageCache());

        _mediaEventReceiver = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());

        createMediaSession();

        // Tapping the session or notification UI opens the app's launcher activity, reusing its
        // task.
        Intent mainActivityIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (mainActivityIntent != null) {
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            _mediaSession.setSessionActivity(PendingIntent.getActivity(getApplicationContext(), 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        _mediaNotificationManager = new MediaNotificationManager(this);

        _songManager = SongManager.getInstance(this);

        _noisyAudioStreamReceiver = new NoisyAudioStreamReceiver();
        registerReceiver(_noisyAudioStreamReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        _connectivityActionReceiver = new ConnectivityActionReceiver();
        registerReceiver(_connectivityActionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        initializeCasting();
    }

    /**
     * Swiping the app away stops the service, and onDestroy then releases every player and
     * receiver through cleanup.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved");
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        cleanup();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    /**
     * Dispatches intent actions. Unknown actions and null intents are ignored. START_NOT_STICKY
     * keeps the system from recreating the service after it kills the process.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.quavaren.media.PLAY":
                        // The key check, not the value, decides this. A key holding null still
                        // reaches initializeNielsen, which clears measurement because a value is
                        // missing.
                        if (intent.hasExtra("com.quavaren.media.NIELSEN_APP_INFO")) {
                            initializeNielsen(intent.getStringExtra("com.quavaren.media.NIELSEN_APP_INFO"), intent.getStringExtra("com.quavaren.media.NIELSEN_METADATA"));
                        } else {
                            clearNielsen();
                        }
                        if (intent.hasExtra("com.quavaren.media.TUNE_GENIE_LINK")) {
                            _lastTuneGenieLink = intent.getStringExtra("com.quavaren.media.TUNE_GENIE_LINK");
                        } else {
                            _lastTuneGenieLink = null;
                        }
                        _originalRemoteUrl = intent.getStringExtra("com.quavaren.media.REMOTE_URI");
                        // Triton URIs bypass play entirely, so METADATA and other play extras are
                        // not read for them.
                        if ("triton".equals(intent.getData().getScheme())) {
                            playTriton(intent.getData(), intent.getIntExtra("com.quavaren.media.STREAM_ID", 0),
                                    intent.getStringExtra("com.quavaren.media.STREAM_NAME"),
                                    intent.getStringExtra("com.quavaren.media.STREAM_IMAGE_LINK"));
                        } else {
                            final String adtsStream = intent.getStringExtra("com.quavaren.media.ADTS_STREAM");
                            boolean isAdtsStream = false;
                            // On Jelly Bean and later, a non-empty ADTS_STREAM replaces the data
                            // URI as the address to play. The data URI is kept as the cast address
                            // unless REMOTE_URI already supplied one.
                            if (USE_STREAM_PLAYER && !TextUtils.isEmpty(adtsStream)) {
                                isAdtsStream = true;
                                if (TextUtils.isEmpty(_originalRemoteUrl)) {
                                    _originalRemoteUrl = intent.getDataString();
                                }
                            }
                            // checkCast is true so a connected cast session takes the stream, and
                            // isOriginalMediaUrl is true so this address becomes the STREAM_URL
                            // reported in broadcasts.
                            play(true, isAdtsStream ? adtsStream : intent.getDataString(),
                                    StreamType.valueOf(intent.getStringExtra("com.quavaren.media.STREAM_TYPE")),
                                    intent.getIntExtra("com.quavaren.media.STREAM_ID", 0),
                                    intent.getStringExtra("com.quavaren.media.STREAM_NAME"),
                                    intent.getStringExtra("com.quavaren.media.STREAM_IMAGE_LINK"),
                                    intent.getBooleanExtra("com.quavaren.media.CAPTURE_METADATA", false),
                                    intent.getStringExtra("com.quavaren.media.METADATA_DELIMITER"),
                                    intent.getBooleanExtra("com.quavaren.media.METADATA_ARTIST_FIRST", true),
                                    buildRequireMetaPattern(intent.getStringArrayExtra("com.quavaren.media.META_REQUIRE_LIST")),
                                    isAdtsStream, true);
                        }
                        break;
                    case "com.quavaren.media.STOP":
                        // An explicit stop cancels any restart armed by a network change before
                        // stopping.
                        _connectivityActionReceiver.reset();
                        stop();
                        break;
                    case "com.quavaren.media.PAUSE":
                        pause();
                        break;
                    case "com.quavaren.media.RESUME":
                        resume();
                        break;
                    case "com.quavaren.media.RESTART":
                        restartLastStream();
                        break;
                    default:
                        break;
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A failed lookup still publishes the song: passing null makes onResponse fall back to the
     * station image.
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {
        Log.e(TAG, "Error loading album art link: " + volleyError.getMessage(), volleyError);
        onResponse(null);
    }

    /**
     * Takes the song from _albumArtLinkRequest, which onNewSong replaces together with cancelling
     * the older request. With a TuneGenie link, any art found is applied and TuneGenieRequest
     * publishes later. Without one, a missing link falls back to the station image and the song is
     * published at once.
     */
    @Override
    public void onResponse(String albumArtLink) {
        final Song song = _albumArtLinkRequest.getSong();
        if (!TextUtils.isEmpty(_lastTuneGenieLink)) {
            if (!TextUtils.isEmpty(albumArtLink)) {
                song.setImageLink(albumArtLink);
            }
            getTuneGenieInfo(song);
        } else {
            if (TextUtils.isEmpty(albumArtLink)) {
                albumArtLink = _lastStreamImageLink;
            }
            song.setImageLink(albumArtLink);
            addToPlaylist(song);
        	broadcastMetadata(song);
        }
    }

    /**
     * Transient losses pause a podcast but stop a live or Triton stream, and they remember that
     * playback was active. Gain restarts only that remembered playback, through the same path as a
     * fresh request. A permanent loss stops playback and clears _hasAudioFocus so the next play
     * asks for focus again.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d(TAG, "onAudioFocusChange: gain");
                if (_wasPlayingBeforeDuck) {
                    _wasPlayingBeforeDuck = false;
                    if (_lastStreamType == StreamType.PODCAST) {
                        resume();
                    } else if (_lastStreamType == StreamType.TRITON) {
                        playTriton(Uri.parse(_lastStreamUrl), _lastStreamId, _lastStreamName, _lastStreamImageLink);
                    } else {
                        play(true, _lastStreamUrl, _lastStreamType, _lastStreamId, _lastStreamName,
                                _lastStreamImageLink, _lastCaptureMetadata, _lastMetadataDelimiter,
                                _lastMetadataArtistFirst, _lastRequireMetaPattern, _lastIsAdtsStream, false);
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.d(TAG, "onAudioFocusChange: transient");
                if (isPlaying()) {
                    _wasPlayingBeforeDuck = true;
                    if (_lastStreamType == StreamType.PODCAST) {
                        pause();
                    } else {
                        stop();
                    }
                } else {
                    _wasPlayingBeforeDuck = false;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d(TAG, "onAudioFocusChange: loss");
                _wasPlayingBeforeDuck = false;
                stop();
                _hasAudioFocus = false;
                break;
        }
    }

    /**
     * Turns the MediaPlayer's buffering start and end into BUFFERING and PLAYING broadcasts. Other
     * info codes return false, meaning not handled.
     */
    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        boolean handled = true;
        _wasCompleted = false;
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                broadcastBuffering();
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                broadcastPlaying();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        _wasCompleted = false;
        broadcastBufferingUpdate(percent);
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
    }
    
    /**
     * Returning true marks the error as handled, which keeps MediaPlayer from also calling
     * onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "MediaPlayer error: " + what + ":" + extra);
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }
        _isPreparing = false;
        _isPaused = false;
        _wasCompleted = false;
        broadcastStopped(false, true);
        stopNielsen();
        return true;
    }

    /**
     * Three outcomes: start, pause, or stop if cancelled. For example, after a cast fallback with
     * the remote paused at 90000 ms, the player seeks to 90000 and is left prepared but not
     * started; resume() later calls start().
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        _isPreparing = false;
        _wasCompleted = false;
        try {
            if (!_isCancelled) {
                if (_pauseWhenPrepared) {
                    _pauseWhenPrepared = false;
                    // Seeking before PAUSED is broadcast lets the reported position already match
                    // the remote one.
                    if (_lastStreamType == StreamType.PODCAST && _castStartupPosition > 0) {
                        mp.seekTo(_castStartupPosition);
                        _castStartupPosition = 0;
                    }
                    broadcastPaused();
                } else {
                    _isPaused = false;
                    mp.start();
                    if (_lastStreamType == StreamType.PODCAST && _castStartupPosition > 0) {
                        mp.seekTo(_castStartupPosition);
                        _castStartupPosition = 0;
                    }
                    broadcastPlaying();
                    startNielsen();
                }
            } else {
                _isPaused = false;
                // A stop requested during preparation ends here. reset returns the player to its
                // idle state, and stopForeground drops any foreground notification.
                mp.stop();
                stopForeground(true);
                broadcastStopped(false, false);
                mp.reset();
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException after on prepared.", e);
            broadcastStopped(false, true);
        }
    }

    /**
     * If ConnectivityActionReceiver has armed a restart, STOPPED is held back so listeners keep
     * the BUFFERING state while the stream is restarted.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }
        _wasCompleted = true;
        if (!_connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
            broadcastStopped(true, false);
        }
        stopNielsen();
    }

    @Override
    public void onBuffering(StreamPlayer streamPlayer) {
        _wasCompleted = false;
        broadcastBuffering();
    }

    /**
     * StreamPlayer begins playing on its own, so unlike onPrepared this callback must pause it
     * afterwards when a pause was requested.
     */
    @Override
    public void onPlaying(StreamPlayer streamPlayer) {
        _isPreparing = false;
        _wasCompleted = false;
        try {
            if (!_isCancelled) {
                if (_pauseWhenPrepared) {
                    _pauseWhenPrepared = false;
                    if (_lastStreamType == StreamType.PODCAST && _castStartupPosition > 0) {
                        // seekAndPause moves to the cast position and stays paused in one call.
                        streamPlayer.seekAndPause(_castStartupPosition);
                        _castStartupPosition = 0;
                    } else {
                        streamPlayer.pause();
                    }
                    broadcastPaused();
                } else {
                    _isPaused = false;
                    if (_lastStreamType == StreamType.PODCAST && _castStartupPosition > 0) {
                        streamPlayer.seekTo(_castStartupPosition);
                        _castStartupPosition = 0;
                    }
                    broadcastPlaying();
                    startNielsen();
                }
            } else {
                _isPaused = false;
                streamPlayer.stop();
                broadcastStopped(false, false);
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException after on prepared.", e);
            broadcastStopped(false, true);
        }
    }

    @Override
    public void onCompletion(StreamPlayer streamPlayer) {
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }
        _wasCompleted = true;
        if (!_connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
            broadcastStopped(true, false);
        }
        stopNielsen();
    }

    @Override
    public void onError(StreamPlayer streamPlayer) {
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }
        _isPreparing = false;
        _isPaused = false;
        _wasCompleted = false;
        broadcastStopped(false, true);
        stopNielsen();
    }

    @Override
    public void onBufferingUpdate(StreamPlayer streamPlayer, int percent) {
        _wasCompleted = false;
        broadcastBufferingUpdate(percent);
    }

    /**
     * Raw metadata is split on '~'. A require pattern is matched against the raw string, so for a
     * list {"music"} the text "Artist~Title~music~" passes and becomes "Artist - Title". Text that
     * fails the pattern, or that contains a break or targeting marker, becomes empty. Empty text
     * and a bare " - " both reset the display to the generic station metadata.
     */
    @Override
    public void onMetadataReceived(String metadata, Map<String, String> metadataMap) {
        _fullMetadata = metadataMap;
        String[] metadataSplit = metadata.split("~");
            
        if (_lastRequireMetaPattern != null && !_lastRequireMetaPattern.matcher(metadata).find()) {
            metadata = "";
        } else {
            if (metadataSplit.length > 1) {
                // Only the first two fields are kept, always joined with " - ".
                // Song.createFromMetadata later splits the result on _lastMetadataDelimiter.
                metadata = metadataSplit[0] + " - " + metadataSplit[1];
            }
            
            if (metadata.contains("BREAK -") || metadata.contains("TARGETED -") || metadata.contains("ENDBREAK -") ||
                    metadata.contains("TARGETSPOT -") || metadata.contains("NORMAL -")) {
                metadata = "";
            } else {            	
                try {
                    // Decodes percent escapes and turns '+' into a space, so "AC%2FDC+Live"
                    // becomes "AC/DC Live".
                    metadata = URLDecoder.decode(metadata, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    metadata = "";
                    Log.e(TAG, "UnsupportedEncodingException decoding metadata.", e);
                } catch (IllegalArgumentException e) {
                    // Not URL-encoded, as "100% Pure Love": kept as it came.
                }
            }
        }
        if (metadata.length() > 0 && !metadata.equals(" - ")) {
            _lastMetadata = metadata;
            // Titles that arrive while paused or stopped update _lastMetadata but publish no song.
            if (isPlaying()) {
                onNewSong(Song.createFromMetadata(metadata, _lastStreamId, _lastStreamName, _lastMetadataDelimiter, _lastMetadataArtistFirst));
            }
        } else {
        	onNewSong(null);
        }
    }

    /**
     * Maps TritonPlayer states to broadcasts. TritonPlayer has no pause, so a pause requested
     * during connection is met by stopping the player once it reaches PLAYING.
     */
    @Override
    public void onMediaPlayerStateChanged(com.tritondigital.player.MediaPlayer mediaPlayer,
                                          com.tritondigital.player.MediaPlayer.State state) {
        switch (state) {
            case CONNECTING:
                _wasCompleted = false;
                broadcastBuffering();
                break;
            case PLAYING:
                _isPreparing = false;
                _wasCompleted = false;
                if (!_isCancelled) {
                    if (_pauseWhenPrepared) {
                        _pauseWhenPrepared = false;
                        broadcastPaused();
                        mediaPlayer.stop();
                    } else {
                        _isPaused = false;
                        broadcastPlaying();
                        startNielsen();
                    }
                } else {
                    _isPaused = false;
                    mediaPlayer.stop();
                    broadcastStopped(false, false);
                }
                break;
            case STOPPED:
                // Reports from a player already replaced by playTriton are skipped, so they cannot
                // broadcast STOPPED for the current stream.
                if (mediaPlayer != _tritonPlayer) {
                    break;
                }
                if (_albumArtLinkRequest != null) {
                    _albumArtLinkRequest.cancel();
                }
                broadcastStopped(false, false);
                stopNielsen();
                break;
            case ERROR:
                Log.e(TAG, "TritonPlayer error: " + mediaPlayer.getErrorCode().name());
                if (mediaPlayer != _tritonPlayer) {
                    break;
                }
                if (_albumArtLinkRequest != null) {
                    _albumArtLinkRequest.cancel();
                }
                _isPreparing = false;
                _isPaused = false;
                _wasCompleted = false;
                broadcastStopped(false, true);
                stopNielsen();
                break;
            // The player reports its own release. Dropping the reference lets the next playTriton
            // create a new player. Stopped, error and release reports from a player that was
            // already replaced are ignored, so they cannot stop or drop the current one.
            case RELEASED:
                if (mediaPlayer == _tritonPlayer) {
                    _tritonPlayer = null;
                }
                break;
        }
    }

    /**
     * Track cues become songs that carry the cue's cover URL, so they skip the album art lookup
     * when a cover is present. Ad cues that have a VAST URL are broadcast as TRITON_AD. Any other
     * cue, and an ad without a URL, puts the generic station metadata back.
     */
    @Override
    public void onCuePointReceived(com.tritondigital.player.MediaPlayer mediaPlayer, Bundle cuePoint) {
        if (cuePoint == null) {
            Log.w(TAG, "TritonPlayer sent null cue point.");
            return;
        }

        String cueType = cuePoint.getString("cue_type");
        if (cueType == null) {
            cueType = "unknown";
        }
        switch (cueType) {
            case "track":
                final Song song = new Song(cuePoint.getString("track_artist_name"),
                        cuePoint.getString("cue_title"),
                        cuePoint.getString("track_cover_url"),
                        _lastStreamId, _lastStreamName);
                onNewSong(song);
                break;
            case "ad":
                String vastXmlUrl = cuePoint.getString("ad_vast_url");
                if (!TextUtils.isEmpty(vastXmlUrl)) {
                    broadcastTritonAd(vastXmlUrl);
                } else {
                    broadcastMetadata(null);
                }
                break;
            default:
                broadcastMetadata(null);
                break;
        }
    }

    public ImageLoader getImageLoader() {
        return _imageLoader;
    }

    /**
     * Only the first ACTION_DOWN of a press is handled; repeats and key-up events return false.
     * Play/pause toggles: a podcast pauses, other streams stop, a paused stream resumes, and an
     * idle service restarts the last stream. Keys not listed here are not consumed.
     */
    public boolean handleMediaKey(KeyEvent event) {
        if (event != null) {
            Log.d(TAG, "handleMediaKey: " + event.getKeyCode() + ((event.getAction() == KeyEvent.ACTION_DOWN) ? " down" : " not down"));
        }
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (isPlaying()) {
                        if (_lastStreamType == StreamType.PODCAST) {
                            pause();
                        } else {
                            stop();
                        }
                    } else if (isPaused()) {
                        resume();
                    } else {
                        restartLastStream();
                    }
                    return true;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if (_lastStreamType == StreamType.PODCAST) {
                        pause();
                    } else {
                        stop();
                    }
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if (isPaused()) {
                        resume();
                    } else {
                        restartLastStream();
                    }
                    return true;
            }
        }
        return false;
    }

    public MediaSessionCompat.Token getSessionToken() {
        return _mediaSession != null ? _mediaSession.getSessionToken() : null;
    }

    /**
     * If nothing has played locally, for example when a new service instance is bound while a cast
     * session is running, the stream details are read back from the cast device's custom data.
     */
    public String getStreamUrl() {
        if (_lastStreamUrl == null) {
            getStreamInfosFromCast();
        }
        return _lastStreamUrl;
    }

    public String getOriginalStreamUrl() {
        if (_lastStreamUrl == null) {
            getStreamInfosFromCast();
        }
        return _originalStreamUrl;
    }

    public StreamType getStreamType() {
        if (_lastStreamUrl == null) {
            getStreamInfosFromCast();
        }
        return _lastStreamType;
    }

    public Song getSong() {
        return _lastSong;
    }

    /**
     * With a cast session the remote buffering state decides. Locally the service counts as
     * buffering while a player exists, preparation is under way and no pause is pending.
     */
    public boolean isBuffering() {
        boolean isBuffering;
        if (_castManager.isConnected()) {
            isBuffering = _castManager.getPlaybackStatus() == MediaStatus.PLAYER_STATE_BUFFERING;
        } else {
            isBuffering = !_pauseWhenPrepared && !_isPaused
                    && (_streamPlayer != null || _mediaPlayer != null || _tritonPlayer != null)
                    && _isPreparing;
        }
        return isBuffering;
    }

    /**
     * Checks whether any sort of player exists and is playing. The exact
     * meaning of this varies depending on the type of player and whether
     * it is preparing, but basically indicates whether the player is
     * running and not paused.
     *
     * @return The playing state of the media player.
     */
    public boolean isPlaying() {
        // Cast errors count as not playing. Locally, preparation counts as playing (see
        // isNormalPlaying).
        boolean isPlaying;
        if (_castManager.isConnected()) {
            try {
                isPlaying = _castManager.isRemoteMediaPlaying();
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                Log.e(TAG, "Exception checking if cast is playing: " + e.getMessage(), e);
                isPlaying = false;
            }
        } else {
            isPlaying = isNormalPlaying();
        }
        return isPlaying;
    }

    /**
     * Only API 14 to 20 use RemoteControlClient artwork. The bitmap is copied as an immutable
     * bitmap before it is handed to the metadata editor.
     */
    protected void newMetadataBitmap(Bitmap bm) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Object remoteControlClient = _mediaSession.getRemoteControlClient();
            if (remoteControlClient != null) {
                Log.d(TAG, "newMetadataBitmap");
                Bitmap newBitmap = bm.copy(bm.getConfig(), false);
                ((RemoteControlClient) remoteControlClient).editMetadata(false)
                        .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, newBitmap).apply();
            }
        }
    }

    /**
     * Answers for local players only. A pending or actual pause gives false. Having no player and
     * not preparing also gives false, and preparation alone gives true. Otherwise the existing
     * player is asked. The first check guarantees that _tritonPlayer is non-null when neither of
     * the other players exists.
     */
    private boolean isNormalPlaying() {
        if (_pauseWhenPrepared || _isPaused || (!_isPreparing && _streamPlayer == null &&
                _mediaPlayer == null && _tritonPlayer == null)) {
            return false;
        }

        if (_isPreparing) {
            return true;
        }

        try {
            if (_mediaPlayer != null) {
                return _mediaPlayer.isPlaying();
            } else if (_streamPlayer != null) {
                return _streamPlayer.isPlaying();
            }

            return _tritonPlayer.getState() == com.tritondigital.player.MediaPlayer.State.PLAYING;
        } catch (IllegalStateException e) {
            Log.w(TAG, "IllegalStateException while checking if playing.", e);
        }

        return false;
    }

    /**
     * Checks whether playback is paused, either locally or on the cast device.
     *
     * @return The paused state of the media player.
     */
    public boolean isPaused() {
        // When _isPaused is already true the cast manager is not consulted, so an exception, which
        // yields false, can only arise when local playback is not paused.
        try {
            return _isPaused || (_castManager.isConnected() && _castManager.isRemoteMediaPaused());
        } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
            Log.e(TAG, "Exception checking if cast is paused: " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Milliseconds. TritonPlayer positions are not read, so a Triton stream reports 0.
     */
    public int getCurrentPosition() {
        int position = 0;
        if (_castManager.isConnected()) {
            try {
                position = (int) _castManager.getCurrentMediaPosition();
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                Log.e(TAG, "Exception getting cast position: " + e.getMessage(), e);
            }
        } else {
            position = getNormalPosition();
        }
        return position;
    }

    /**
     * Used for the cast handoff as well as for getCurrentPosition. A live StreamPlayer reports its
     * own position.
     */
    private int getNormalPosition() {
        if (_mediaPlayer != null) {
            return _mediaPlayer.getCurrentPosition();
        } else if (_streamPlayer != null) {
            return _streamPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Returns 0 while preparing or when no matching player exists. A live stream on StreamPlayer
     * reports whatever duration StreamPlayer exposes.
     */
    public int getDuration() {
        int duration = 0;
        if (_castManager.isConnected()) {
            try {
                duration = (int) _castManager.getMediaDuration();
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                Log.e(TAG, "Exception getting cast duration: " + e.getMessage(), e);
            }
        } else if (USE_STREAM_PLAYER && _lastStreamType == StreamType.LIVE_STREAM) {
            if (!_isPreparing && _streamPlayer != null) {
                duration = _streamPlayer.getDuration();
            }
        } else {
            if (!_isPreparing && _mediaPlayer != null) {
                duration = _mediaPlayer.getDuration();
            }
        }
        return duration;
    }

    /**
     * Live streams on StreamPlayer seek there. Everything else seeks the MediaPlayer, and a player
     * in the wrong state just logs the failure.
     */
    public void seekTo(int msec) {
        if (_castManager.isConnected()) {
            try {
                _castManager.seek(msec);
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                Log.e(TAG, "Exception seeking with cast: " + e.getMessage(), e);
            }
        } else if (USE_STREAM_PLAYER && _lastStreamType == StreamType.LIVE_STREAM) {
            if (_streamPlayer != null) {
                _streamPlayer.seekTo(msec);
            }
        } else if (_mediaPlayer != null) {
            try {
                _mediaPlayer.seekTo(msec);
            } catch (IllegalStateException e) {
                Log.e(TAG, "IllegalStateException while seeking to position.", e);
            }
        }
    }

    /**
     * The cast consumer is removed first, so cast callbacks cannot restart playback during
     * teardown. Both receivers must still be registered, since they are registered once in
     * onCreate and removed only here.
     */
    private void cleanup() {
        _castManager.removeVideoCastConsumer(_castConsumer);

        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }
        _handler.removeCallbacks(_customMetadataHandler);
        if (_customMetadataRequest != null) {
            _customMetadataRequest.cancel();
        }

        unregisterReceiver(_noisyAudioStreamReceiver);
        _connectivityActionReceiver.reset();
        unregisterReceiver(_connectivityActionReceiver);

        // Always release the MediaSession to clean up resources
        // and notify associated MediaController(s).
        _mediaSession.release();

        if (_tritonPlayer != null) {
            _tritonPlayer.release();
            _tritonPlayer = null;
        }
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        if (_streamPlayer != null) {
            _streamPlayer.release();
            _streamPlayer = null;
        }
        if (_proxy != null) {
            _proxy.stop();
            _proxy = null;
        }
        stopNielsen();

        // service is being killed, so make sure we release our resources
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Undoes the registration made alongside each audio focus request.
        if (USE_MEDIA_BUTTONS) {
            audioManager.unregisterMediaButtonEventReceiver(_mediaEventReceiver);
        }
        if (audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            _hasAudioFocus = false;
        }

        if (_mediaNotificationManager != null) {
            _mediaNotificationManager.stopNotification();
        }
        // Detaches the static reference set in createMediaSession, so media button events no
        // longer reach this destroyed instance.
        MediaButtonReceiver.setMediaService(null);
    }

    /**
     * Measures only live and Triton streams. The channel name is JSON-escaped, so a name
     * containing a double quote becomes {"channelName":"Rock \"FM\""}. Only one updater thread
     * runs even if start is called twice.
     */
    private void startNielsen() {
        if ((_lastStreamType == StreamType.LIVE_STREAM || _lastStreamType == StreamType.TRITON) && _nielsen != null) {
            Log.d(TAG, "Nielsen - startNielsen");
            _nielsen.play("{\"channelName\":" + JSONObject.quote(_lastStreamName) + "}");
            _nielsen.loadMetadata(_nielsenMetadata);
            if (_playerPositionUpdaterThread == null) {
                _playerPositionUpdaterThread = new PlayerPositionUpdaterThread();
                _playerPositionUpdaterThread.start();
            }
        }
    }

    /**
     * The updater thread is stopped whatever the stream type, but the SDK stop is reported only
     * for measured types.
     */
    private void stopNielsen() {
        if (_playerPositionUpdaterThread != null) {
            _playerPositionUpdaterThread.interrupt();
            _playerPositionUpdaterThread = null;
        }

        if ((_lastStreamType == StreamType.LIVE_STREAM || _lastStreamType == StreamType.TRITON) && _nielsen != null) {
            Log.d(TAG, "Nielsen - stopNielsen");
            _nielsen.stop();
        }
    }

    /**
     * Both values are needed; if either is null, measurement is cleared. The same app info keeps
     * the current SDK instance and just swaps the metadata used on the next startNielsen.
     */
    private void initializeNielsen(String nielsenAppInfo, String nielsenMetadata) {
        if (nielsenAppInfo != null && nielsenMetadata != null) {
            _nielsenMetadata = nielsenMetadata;
            if (_nielsen == null || !nielsenAppInfo.equals(_nielsenAppInfo)) {
                if (_nielsen != null) {
                    stopNielsen();
                }
                Log.d(TAG, "Nielsen - initializeNielsen");
                _nielsenAppInfo = nielsenAppInfo;
                _nielsen = AppSdk.getInstance(this, nielsenAppInfo, null);
            }
        } else {
            clearNielsen();
        }
    }

    private void clearNielsen() {
        _nielsenAppInfo = null;
        _nielsenMetadata = null;
        if (_nielsen != null) {
            stopNielsen();
            _nielsen = null;
        }
    }

    /**
     * Triton streams play locally only, so an active cast session is stopped and disconnected
     * first. A repeat request for the station already connecting or playing just re-sends that
     * state. Any other case releases the old player, secures audio focus and starts a new
     * TritonPlayer.
     */
    private void playTriton(Uri tritonUri, int id, String streamName, String streamImageLink) {
        _connectivityActionReceiver.reset();
        if (_castManager.isConnected()) {
            try {
                if (_castManager.isRemoteMediaPlaying()) {
                    _castManager.stop();
                }
            } catch (TransientNetworkDisconnectionException | NoConnectionException | CastException e) {
                Log.e(TAG, "Exception while stopping cast for Triton Player: " + e.getMessage(), e);
            }
            _castManager.disconnect();
            Toast.makeText(this, R.string.mediaplayer_stream_not_supported_on_cast,
                    Toast.LENGTH_LONG).show();
        }
        _customMetadataUrl = null;
        _pauseWhenPrepared = false;
        _isPaused = false;
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        if (_streamPlayer != null) {
            _streamPlayer.release();
            _streamPlayer = null;
        }
        // Built from a URI made by buildTritonUri, then compared key by key with the running
        // player's station. A null station, new or running, matches none, and a player made
        // for a null one stops with an error.
        Bundle station = createStationBundle(tritonUri);
        // A matching station in any other state, such as stopped, falls through and gets a new
        // player.
        if (_tritonPlayer != null) {
            final boolean stationMatches = station != null && _tritonPlayer.getStation() != null
                    && equalBundles(station, _tritonPlayer.getStation());
            if (stationMatches) {
                switch (_tritonPlayer.getState()) {
                    case CONNECTING:
                        broadcastBuffering();
                        return;
                    case PLAYING:
                        broadcastPlaying();
                        return;
                    default:
                        break;
                }
            }
            _tritonPlayer.release();
        }
        // Clears the previous stream's song so stale metadata is not shown for the new station.
        _lastMetadata = null;
        _lastSong = null;
        if (!_hasAudioFocus) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (USE_MEDIA_BUTTONS) {
                audioManager.registerMediaButtonEventReceiver(_mediaEventReceiver);
            }
            int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Toast.makeText(this, R.string.mediaplayer_audiofocus_request_failed, Toast.LENGTH_LONG)
                        .show();
                broadcastStopped(false, true);
                return;
            }
            _hasAudioFocus = true;
        }
        // Listeners are attached before play so the first CONNECTING and PLAYING reports are not
        // missed.
        _tritonPlayer = new TritonPlayer(this, station);
        _tritonPlayer.setOnCuePointReceivedListener(this);
        _tritonPlayer.setOnMediaPlayerStateChangedListener(this);
        // Both fields hold the URI string, so restartLastStream and focus regain can parse it back
        // into the same station.
        _originalStreamUrl = _lastStreamUrl = tritonUri.toString();

        _lastStreamId = id;
        _lastStreamName = streamName;
        _lastStreamImageLink = streamImageLink;
        _lastStreamType = StreamType.TRITON;
        _isPreparing = true;
        _isCancelled = false;
        _mediaSession.setMetadata(buildGenericMetadata());

        if (!_mediaSession.isActive()) {
            _mediaSession.setActive(true);
        }
        _tritonPlayer.play();
        broadcastBuffering();
    }

    /**
     * Starts or re-reports a non-Triton stream. A repeat request for the loaded stream only
     * re-sends its state. Otherwise the settings are recorded, and a .pls or .m3u address is
     * resolved on a background task and passed back here. A connected cast session gets the stream
     * when checkCast is true. In all other cases audio focus is secured, a fresh player is built,
     * metadata capture is arranged and preparation starts.
     */
    private void play(final boolean checkCast, String mediaUrl, final StreamType streamType,
                      final int id, final String streamName, final String streamImageLink,
                      final boolean captureMetadata, final String metadataDelimiter,
                      final boolean isArtistFirst, final Pattern requireMetaPattern, final boolean isAdtsStream,
                      boolean isOriginalMediaUrl) {
        _connectivityActionReceiver.reset();
        _pauseWhenPrepared = false;
        _isPaused = false;
        // The repeat check matches either the requested or the resolved address, so asking again
        // for a playlist URL finds the stream already playing from it.
        if ((_mediaPlayer != null || _streamPlayer != null) && _lastStreamUrl != null
                && (_originalStreamUrl.equals(mediaUrl) || _lastStreamUrl.equals(mediaUrl))) {
            // Same stream requested again: restart custom metadata polling if it uses it
            if (streamType == StreamType.LIVE_STREAM && useCustomMetadataHandler(mediaUrl)) {
                startCustomMetadataHandler(mediaUrl);
            }
            // Stream should be already playing or buffering, so just send broadcast
            if (_isPreparing) {
                // Re-sends BUFFERING and returns, leaving the recorded settings untouched.
                broadcastBuffering();
                return;
            }
            try {
                if ((_mediaPlayer != null && _mediaPlayer.isPlaying())
                        || (_streamPlayer != null && _streamPlayer.isPlaying())) {
                    broadcastPlaying();
                    return;
                }
            } catch (IllegalStateException e) {
                Log.w(TAG, "IllegalStateException while checking if stream should play.", e);
            }
        }
        // Stops any earlier Live365 polling and Nielsen measurement before the new stream's
        // settings replace the old ones.
        _customMetadataUrl = null;
        _lastMetadata = "";
        _lastSong = null;
        stopNielsen();
        // The recursive calls after playlist resolution pass false, which keeps the playlist
        // address as the one reported to listeners.
        if (isOriginalMediaUrl) {
            _originalStreamUrl = mediaUrl;
        }
        _lastStreamUrl = mediaUrl;
        _lastStreamId = id;
        _lastStreamName = streamName;
        _lastStreamImageLink = streamImageLink;
        _lastStreamType = streamType;
        _lastMetadataDelimiter = metadataDelimiter;
        _lastMetadataArtistFirst = isArtistFirst;
        _lastRequireMetaPattern = requireMetaPattern;
        _lastCaptureMetadata = captureMetadata;
        _lastIsAdtsStream = isAdtsStream;
        _isPreparing = true;
        _isCancelled = false;
        _mediaSession.setMetadata(buildGenericMetadata());

        if (!_mediaSession.isActive()) {
            _mediaSession.setActive(true);
        }
        // Matching is by substring, so an address containing ".pls" or ".m3u" anywhere is
        // downloaded and parsed rather than played directly.
        if (mediaUrl.contains(".pls")) {
            // PLS file - get stream from it
            new LoadPlsTask() {
                @Override
                protected void onPostExecute(String result) {
                    // A stop issued while the playlist downloads sets _isCancelled, and the result
                    // is then dropped instead of played.
                    if (!_isCancelled) {
                        MediaService.this.play(checkCast, result, streamType, id, streamName,
                                streamImageLink, captureMetadata, metadataDelimiter,
                                isArtistFirst, requireMetaPattern, isAdtsStream, false);
                    }
                }
            }.execute(mediaUrl);
        } else if (mediaUrl.contains(".m3u")) {
            // M3U file - get stream from it
            new LoadM3uTask() {
                @Override
                protected void onPostExecute(String result) {
                    if (!_isCancelled) {
                        MediaService.this.play(checkCast, result, streamType, id, streamName,
                                streamImageLink, captureMetadata, metadataDelimiter,
                                isArtistFirst, requireMetaPattern, isAdtsStream, false);
                    }
                }
            }.execute(mediaUrl);
        } else if(checkCast && _castManager.isConnected()) {
            playCast(true);
        } else {
            if (!_hasAudioFocus) {
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (USE_MEDIA_BUTTONS) {
                    audioManager.registerMediaButtonEventReceiver(_mediaEventReceiver);
                }
                int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
                if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Toast.makeText(this, R.string.mediaplayer_audiofocus_request_failed, Toast.LENGTH_LONG)
                            .show();
                    _isPreparing = false;
                    broadcastStopped(false, true);
                    return;
                }
                _hasAudioFocus = true;
            }
            // initializeMediaPlayer clears _isPreparing, so the flag is set again on the next line
            // for the ready callback.
            initializeMediaPlayer(streamType);
            _isPreparing = true;
            if (captureMetadata) {
                if (streamType == StreamType.LIVE_STREAM && useCustomMetadataHandler(mediaUrl)) {
                    startCustomMetadataHandler(mediaUrl);
                } else if (!isAdtsStream) {
                    try {
                        if (_proxy == null) {
                            _proxy = MetadataStreamProxy.newInstance(this);
                            _proxy.start();
                        } else if (!_proxy.isAlive()) {
                            _proxy.stop();
                            _proxy.start();
                        }
                        mediaUrl = String.format(Locale.US, "http://127.0.0.1:%d/%s",
                                _proxy.getListeningPort(), mediaUrl);
                    } catch (IOException e) {
                        Log.e(TAG, "Unable to start proxy: " + e.getMessage(), e);
                    }
                }
            }
            // StreamPlayer takes the ADTS flag and this service as its listener, while MediaPlayer
            // is prepared asynchronously and answers through onPrepared or onError.
            if (USE_STREAM_PLAYER && streamType == StreamType.LIVE_STREAM) {
                _streamPlayer.setDataSource(mediaUrl, isAdtsStream, this);
                _streamPlayer.play();
            } else {
                try {
                    _mediaPlayer.setDataSource(mediaUrl);
                    _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    _mediaPlayer.setLooping(false);
                    _mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    Log.e(TAG, "IOException while starting media player: " + e.getMessage(), e);
                    _isPreparing = false;
                    broadcastStopped(false, true);
                    return;
                }
            }
        }
        broadcastBuffering();
    }

    /**
     * Stops the cast device when connected, then always the local side, so no player is left
     * running.
     */
    private void stop() {
        if(_castManager.isConnected()) {
            stopCast();
        }
        stopNormal(true);
    }

    /**
     * Ends local playback. During preparation the player is replaced with a fresh idle one instead
     * of being stopped mid-prepare. isGlobalStop false is used for the cast handoff and suppresses
     * the STOPPED broadcast when a player was actually stopped.
     */
    private void stopNormal(boolean isGlobalStop) {
        _customMetadataUrl = null;
        _isPaused = false;
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }
        if (_isPreparing) {
            initializeMediaPlayer(_lastStreamType);
            // Set after initializeMediaPlayer, which clears _isCancelled; in the other order the
            // pending ready callback would start playback.
            _isCancelled = true;
            broadcastStopped(false, false);
        } else {
            try {
                if (_tritonPlayer != null) {
                    _tritonPlayer.stop();
                    _tritonPlayer.release();
                    _tritonPlayer = null;
                }
                if (_mediaPlayer != null) {
                    _mediaPlayer.stop();
                    _mediaPlayer.release();
                    _mediaPlayer = null;
                }
                if (_streamPlayer != null) {
                    _streamPlayer.stop();
                    _streamPlayer.release();
                    _streamPlayer = null;
                }
            } catch (IllegalStateException e) {
                Log.e(TAG, "IllegalStateException while stopping stream.", e);
            }
            _lastMetadata = "";
            _lastSong = null;
            // While a network restart is armed, STOPPED is withheld so listeners stay in
            // BUFFERING.
            if (isGlobalStop && !_connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
                broadcastStopped(false, false);
            }
            stopNielsen();
        }
    }

    /**
     * Pauses the cast device when connected. Locally, a preparing player gets the pause flags for
     * its ready callback, and a running one is paused, with TritonPlayer stopped since it cannot
     * pause. A live stream on StreamPlayer with no player in place is left untouched.
     */
    private void pause() {
        if (_castManager.isConnected()) {
            pauseCast();
        } else if (!USE_STREAM_PLAYER || _lastStreamType != StreamType.LIVE_STREAM || _streamPlayer != null) {
            if (_isPreparing) {
                _pauseWhenPrepared = true;
                _isPaused = true;
            } else {
                try {
                    if (_tritonPlayer != null) {
                        _tritonPlayer.stop();
                    }
                    if (_mediaPlayer != null) {
                        _mediaPlayer.pause();
                    }
                    if (_streamPlayer != null) {
                        _streamPlayer.pause();
                    }
                    // _isPaused is set only after every call succeeded, and an
                    // IllegalStateException leaves it false.
                    _isPaused = true;
                    broadcastPaused();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "IllegalStateException while pausing stream.", e);
                    _isPaused = false;
                }
                stopNielsen();
            }
        }
    }

    /**
     * Resumes the cast device when connected. Locally it secures audio focus, then clears the
     * pause flags. If preparation is still running, that alone lets the ready callback start
     * playback; otherwise the existing player is started again and measurement resumes.
     */
    private void resume() {
        if (_castManager.isConnected()) {
            resumeCast();
        } else {
            if (!_hasAudioFocus) {
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (USE_MEDIA_BUTTONS) {
                    audioManager.registerMediaButtonEventReceiver(_mediaEventReceiver);
                }
                int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
                if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Toast.makeText(this, R.string.mediaplayer_audiofocus_request_failed, Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                _hasAudioFocus = true;
            }
            _pauseWhenPrepared = false;
            _isPaused = false;
            if (!_isPreparing && (!USE_STREAM_PLAYER || _lastStreamType != StreamType.LIVE_STREAM || _streamPlayer != null)) {
                try {
                    if (_tritonPlayer != null) {
                        // TritonPlayer has no resume, so play() reconnects the stream that pause()
                        // stopped.
                        _tritonPlayer.play();
                    }
                    if (_mediaPlayer != null) {
                        _mediaPlayer.start();
                    }
                    if (_streamPlayer != null) {
                        _streamPlayer.resume();
                    }
                    broadcastPlaying();
                    startNielsen();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "IllegalStateException while resuming stream.", e);
                    broadcastStopped(false, true);
                }
            }
        }
    }

    /**
     * Triton streams go back through playTriton and everything else through play with checkCast
     * true. Nothing happens before the first stream.
     */
    private void restartLastStream() {
        if (_lastStreamUrl != null) {
            if (_lastStreamType == StreamType.TRITON) {
                playTriton(Uri.parse(_lastStreamUrl), _lastStreamId, _lastStreamName, _lastStreamImageLink);
            } else {
                play(true, _lastStreamUrl, _lastStreamType, _lastStreamId, _lastStreamName,
                        _lastStreamImageLink, _lastCaptureMetadata, _lastMetadataDelimiter,
                        _lastMetadataArtistFirst, _lastRequireMetaPattern, _lastIsAdtsStream, false);
            }
        }
    }

    /**
     * Also records the song as the current one returned by getSong. The playlist key is the stream
     * id when one was given, otherwise the stream name.
     */
    private void addToPlaylist(Song song) {
        _lastSong = song;
        if (_songManager != null) {
            Log.d(TAG, "Adding " + song.getByLine() + " to play list.");
            if (_lastStreamId != 0){
                _songManager.addToPlaylist(_lastStreamId, song);
            }
            else {
                _songManager.addToPlaylist(_lastStreamName, song);
            }
        }
    }

    /**
     * Metadata shown when no song is known: the app label as title, the formatted stream name as
     * subtitle, and the station image if any.
     */
    private MediaMetadataCompat buildGenericMetadata() {
        final MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, getString(getApplicationInfo().labelRes))
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
                        getString(R.string.mediaplayer_notification_format, _lastStreamName));
        if (!TextUtils.isEmpty(_lastStreamImageLink)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, _lastStreamImageLink);
        }
        return builder.build();
    }

    /**
     * updatePlaybackState runs before each broadcast so the session state already matches when
     * listeners react.
     */
    private void broadcastBuffering() {
        Log.d(TAG, "broadcastBuffering");
        updatePlaybackState();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.quavaren.media.BUFFERING")
                .putExtra("com.quavaren.media.STREAM_URL", _originalStreamUrl)
                .putExtra("com.quavaren.media.STREAM_NAME", _lastStreamName)
                .putExtra("com.quavaren.media.STREAM_TYPE", _lastStreamType != null ? _lastStreamType.name() : null));
    }

    private void broadcastBufferingUpdate(int percent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.quavaren.media.BUFFERING_UPDATE")
                .putExtra("com.quavaren.media.STREAM_URL", _originalStreamUrl)
                .putExtra("com.quavaren.media.STREAM_NAME", _lastStreamName)
                .putExtra("com.quavaren.media.BUFFERING_PERCENT", percent)
                .putExtra("com.quavaren.media.STREAM_TYPE", _lastStreamType != null ? _lastStreamType.name() : null));
    }

    private void broadcastPlaying() {
        Log.d(TAG, "broadcastPlaying");
        updatePlaybackState();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.quavaren.media.PLAYING")
                .putExtra("com.quavaren.media.STREAM_URL", _originalStreamUrl)
                .putExtra("com.quavaren.media.STREAM_NAME", _lastStreamName)
                .putExtra("com.quavaren.media.STREAM_TYPE", _lastStreamType != null ? _lastStreamType.name() : null));
    }

    /**
     * Also cancels the pending Live365 poll, so polling does not outlive playback.
     */
    private void broadcastStopped(boolean wasCompleted, boolean hasError) {
        Log.d(TAG, "broadcastStopped");
        _handler.removeCallbacks(_customMetadataHandler);
        updatePlaybackState();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.quavaren.media.STOPPED")
                .putExtra("com.quavaren.media.STREAM_URL", _originalStreamUrl)
                .putExtra("com.quavaren.media.STREAM_NAME", _lastStreamName)
                .putExtra("com.quavaren.media.STREAM_TYPE", _lastStreamType != null ? _lastStreamType.name() : null)
                .putExtra("com.quavaren.media.WAS_COMPLETED", wasCompleted)
                .putExtra("com.quavaren.media.WAS_ERROR", hasError));
    }

    private void broadcastPaused() {
        Log.d(TAG, "broadcastPaused");
        updatePlaybackState();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.quavaren.media.PAUSED")
                .putExtra("com.quavaren.media.STREAM_URL", _originalStreamUrl)
                .putExtra("com.quavaren.media.STREAM_NAME", _lastStreamName)
                .putExtra("com.quavaren.media.STREAM_TYPE", _lastStreamType != null ? _lastStreamType.name() : null));
    }

    /**
     * A song replaces the session metadata with album, artist, title and art. Null restores the
     * generic station metadata. NEW_SONG is broadcast in both cases, with a null SONG extra for
     * the second.
     */
    private void broadcastMetadata(Song song) {
        Log.d(TAG, "broadcastMetadata");
        if (song != null) {
            final MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, song.getStreamName())
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song.getArtistName())
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.getTitle());
            if (!TextUtils.isEmpty(song.getImageLink())) {
                builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, song.getImageLink());
            }
            _mediaSession.setMetadata(builder.build());
        } else {
            _mediaSession.setMetadata(buildGenericMetadata());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.quavaren.media.NEW_SONG")
                .putExtra("com.quavaren.media.STREAM_URL", _originalStreamUrl)
                .putExtra("com.quavaren.media.STREAM_NAME", _lastStreamName)
                .putExtra("com.quavaren.media.STREAM_TYPE", _lastStreamType != null ? _lastStreamType.name() : null)
                .putExtra("com.quavaren.media.SONG", song));
    }

    private void broadcastTritonAd(String vastXmlUrl) {
        Log.d(TAG, "broadcastTritonAd");
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.quavaren.media.TRITON_AD")
                .putExtra("com.quavaren.media.STREAM_URL", _originalStreamUrl)
                .putExtra("com.quavaren.media.STREAM_NAME", _lastStreamName)
                .putExtra("com.quavaren.media.STREAM_TYPE", _lastStreamType != null ? _lastStreamType.name() : null)
                .putExtra("com.quavaren.media.TRITON_AD_URL", vastXmlUrl));
    }

    /**
     * Cancels any pending art lookup first, so a reply for the previous song cannot overwrite this
     * one. A song without an image waits for art, a song with an image waits for TuneGenie when a
     * link is set, and otherwise it is published at once.
     */
    private void onNewSong(Song song) {
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }
        if (song != null) {
            if (TextUtils.isEmpty(song.getImageLink())) {
            	// Look up album art before publishing the song
                _albumArtLinkRequest = new AlbumArtLinkRequest(song, this, this);
            	_requestQueue.add(_albumArtLinkRequest);
            } else if (!TextUtils.isEmpty(_lastTuneGenieLink)) {
            	// Fetch Tune Genie info before publishing the song
                getTuneGenieInfo(song);
            } else {
            	// Just add song to play list
                addToPlaylist(song);
                broadcastMetadata(song);
            }
        } else {
            broadcastMetadata(null);
        }
    }

    /**
     * The previous TuneGenie lookup is cancelled before this one starts, so its song is never
     * published.
     */
    private void getTuneGenieInfo(Song song) {
        if (_tuneGenieRequest != null) {
            _tuneGenieRequest.cancel();
        }
        _tuneGenieRequest = new TuneGenieRequest(song);
        _tuneGenieRequest.add();
    }

    /**
     * Polls the station's metadata now and, through CustomMetadataListener, again after each
     * reply's refresh period.
     */
    private void startCustomMetadataHandler(String streamLink) {
        // Removing queued runs first keeps a repeated call, for example a replay of the same
        // stream, from starting a second poll chain.
        _handler.removeCallbacks(_customMetadataHandler);
        _customMetadataUrl = Live365Metadata.getMetadataUrl(streamLink);
        _handler.post(_customMetadataHandler);
    }

    private void initializeCasting() {
        // Registered once here and removed in cleanup, so cast callbacks reach only a live
        // service.
        _castManager = QuavarenCastManager.getInstance();
        _castManager.addVideoCastConsumer(_castConsumer);
    }

    /**
     * Loads the current stream on the cast device, starting at _castStartupPosition and playing
     * only when autoPlay is true. Local players are released and local state is reset first, so
     * only the remote player runs.
     */
    private void playCast(boolean autoPlay) {
        // Stop local playback, if running.
        if (_tritonPlayer != null) {
            _tritonPlayer.release();
            _tritonPlayer = null;
        }
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        if (_streamPlayer != null) {
            _streamPlayer.release();
            _streamPlayer = null;
        }

        // Reset state
        _isPaused = false;
        _isCancelled = false;
        _isPreparing = false;
        _lastMetadata = "";
        _lastSong = null;

        try {
            MediaInfo mediaInfo = buildStreamMediaInfo();
            _castManager.loadMedia(mediaInfo, autoPlay, _castStartupPosition);
        } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
            Log.e(TAG, "Exception loading cast media: " + e.getMessage(), e);
        }
        // The position is used once; later loads start at 0 unless a handoff sets it again.
        _castStartupPosition = 0;
    }

    private void stopCast() {
        try {
            if (_castManager.isRemoteMediaLoaded()) {
                _castManager.stop();
            }
        } catch (CastException | TransientNetworkDisconnectionException | NoConnectionException e) {
            Log.e(TAG, "Exception stopping cast playback: " + e.getMessage(), e);
        }
    }

    /**
     * If nothing is loaded remotely, as during a handoff from a paused local podcast, the stream
     * is loaded without starting, which leaves it paused.
     */
    private void pauseCast() {
        try {
            if (_castManager.isRemoteMediaLoaded()) {
                Log.d(TAG, "remote media loaded");
                _castManager.pause();
            } else {
                playCast(false);
            }
        } catch (TransientNetworkDisconnectionException | CastException | NoConnectionException e) {
            Log.e(TAG, "Exception pausing cast playback: " + e.getMessage(), e);
        }
    }

    /**
     * Loads and starts the stream when the device has nothing loaded, otherwise resumes the loaded
     * media.
     */
    private void resumeCast() {
        try {
            if(_castManager.isRemoteMediaLoaded()) {
                _castManager.play();
            } else {
                playCast(true);
            }
        } catch (CastException | TransientNetworkDisconnectionException | NoConnectionException e) {
            Log.e(TAG, "Exception resuming cast playback: " + e.getMessage(), e);
        }
    }

    /**
     * Acts only when the stream is known locally or can be recovered from the cast device. Idle
     * with reason FINISHED is reported as completed; any other idle is a plain stop.
     */
    private void updateCastPlaybackState() {
        if (_lastStreamUrl != null || getStreamInfosFromCast()) {

            int playerState = _castManager.getPlaybackStatus();
            int idleReason = _castManager.getIdleReason();
            switch (playerState) {
                case MediaStatus.PLAYER_STATE_PLAYING:
                    Log.d(TAG, "onRemoteMediaPlayerStatusUpdated: playing");
                    _wasCasting = true;
                    _wasCompleted = false;
                    broadcastPlaying();
                    break;
                case MediaStatus.PLAYER_STATE_PAUSED:
                    Log.d(TAG, "onRemoteMediaPlayerStatusUpdated: paused");
                    _wasCasting = true;
                    _wasCompleted = false;
                    broadcastPaused();
                    break;
                case MediaStatus.PLAYER_STATE_BUFFERING:
                    Log.d(TAG, "onRemoteMediaPlayerStatusUpdated: buffering");
                    _wasCasting = true;
                    _wasCompleted = false;
                    broadcastBuffering();
                    break;
                case MediaStatus.PLAYER_STATE_IDLE:
                    _wasCasting = false;
                    _wasCompleted = idleReason == MediaStatus.IDLE_REASON_FINISHED;
                    Log.d(TAG, "onRemoteMediaPlayerStatusUpdated: idle"
                            + (_wasCompleted ? " (finished)" : ""));
                    broadcastStopped(idleReason == MediaStatus.IDLE_REASON_FINISHED, false);
                    break;
                default:
                    Log.d(TAG, "onRemoteMediaPlayerStatusUpdated unknown state: " + playerState);
                    _wasCasting = false;
                    _wasCompleted = false;
                    break;
            }
        }
    }

    /**
     * Reads back the fields written by buildCustomCastData, so both methods must use the same
     * keys. A missing key throws JSONException, returns false and leaves the fields assigned
     * before it changed. Returns false as well when not connected or nothing is loaded.
     */
    private boolean getStreamInfosFromCast() {
        boolean connected = _castManager.isConnected();
        try {
            if (connected) {
                MediaInfo mediaInfo = _castManager.getRemoteMediaInformation();
                if (mediaInfo != null) {
                    _lastStreamUrl = mediaInfo.getContentId();
                    MediaMetadata metadata = mediaInfo.getMetadata();
                    JSONObject customData = mediaInfo.getCustomData();
                    _originalStreamUrl = customData.getString("streamUrl");
                    _lastStreamId = customData.getInt("id");
                    _lastStreamName = metadata.getString(MediaMetadata.KEY_TITLE);
                    _lastStreamType = StreamType.valueOf(customData.getString("streamType"));
                    _lastMetadataDelimiter = customData.optString("metadataDelimiter", null);
                    _lastMetadataArtistFirst = customData.getBoolean("isArtistFirst");
                    _lastCaptureMetadata = customData.getBoolean("captureMetadata");
                    if (customData.has("requireMetadataPattern")) {
                        _lastRequireMetaPattern = Pattern.compile(customData.getString("requireMetadataPattern"));
                    } else {
                        _lastRequireMetaPattern = null;
                    }
                    _lastStreamImageLink = null;
                    if (metadata.hasImages()) {
                        List<WebImage> images = metadata.getImages();
                        if (images.size() > 0) {
                            _lastStreamImageLink = images.get(0).getUrl().toString();
                        }
                    }
                    return true;
                }
            }
        } catch (TransientNetworkDisconnectionException | NoConnectionException | JSONException e) {
            Log.e(TAG, "Exception getting stream info from cast: " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * The art is the station image if there is one. Otherwise the app icon is embedded as a PNG
     * data URI when it is a BitmapDrawable, and no image is added when it is not. Content type is
     * fixed to audio/mp3; podcasts are sent as buffered media and all other types as live.
     */
    private MediaInfo buildStreamMediaInfo() {
        final MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        metadata.putString(MediaMetadata.KEY_TITLE, _lastStreamName);
        if (!TextUtils.isEmpty(_lastStreamImageLink)) {
            WebImage image = new WebImage(Uri.parse(_lastStreamImageLink));
            metadata.addImage(image);
        } else {
            try {
                Drawable appIcon = getPackageManager().getApplicationIcon(getPackageName());
                if (appIcon != null && appIcon instanceof BitmapDrawable) {
                    String dataUri = encodeBitmap(((BitmapDrawable) appIcon).getBitmap());
                    WebImage image = new WebImage(Uri.parse(dataUri));
                    metadata.addImage(image);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Couldn't find our own package, which is very weird.");
            }
        }

        String playUrl;
        if (_originalRemoteUrl != null) {
            playUrl = _originalRemoteUrl;
        } else {
            playUrl = _lastStreamUrl;
        }
        Log.d(TAG, "Using stream URL: " + playUrl);

        return new MediaInfo.Builder(playUrl)
                .setContentType("audio/mp3")
                .setStreamType(_lastStreamType == StreamType.PODCAST ? MediaInfo.STREAM_TYPE_BUFFERED :
                        MediaInfo.STREAM_TYPE_LIVE)
                .setMetadata(metadata)
                .setCustomData(buildCustomCastData())
                .build();
    }

    /**
     * Returns null before any stream has been played. The require pattern is written only when
     * set, and getStreamInfosFromCast reads its absence as no filter.
     */
    private JSONObject buildCustomCastData() {
        if (_lastStreamUrl != null) {
            try {
                JSONObject extras = new JSONObject();
                extras.put("streamUrl", _originalStreamUrl);
                extras.put("id", _lastStreamId);
                extras.put("streamType", _lastStreamType.name());
                extras.put("metadataDelimiter", _lastMetadataDelimiter);
                extras.put("isArtistFirst", _lastMetadataArtistFirst);
                extras.put("captureMetadata", _lastCaptureMetadata);
                if (_lastRequireMetaPattern != null) {
                    extras.put("requireMetadataPattern", _lastRequireMetaPattern.pattern());
                }

                return extras;
            } catch (JSONException e) {
                Log.e(TAG, "JSONException building custom cast data: " + e.getMessage(), e);
            }
        }
        return null;
    }

    // Callback receiving latest metadata from a Live365 stream
    private class CustomMetadataListener implements Response.ErrorListener, Response.Listener<Live365Metadata> {
        /**
         * Errors do not end polling: the next poll is scheduled after
         * Live365Metadata.DEFAULT_REFRESH seconds, unless playback has stopped and cleared the
         * URL.
         */
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            Log.e(TAG, "Error loading custom metadata: " + volleyError.getMessage(), volleyError);
            // Try again after the default refresh period
            if (_customMetadataUrl != null) {
                _handler.postDelayed(_customMetadataHandler, Live365Metadata.DEFAULT_REFRESH * 1000L);
            }
        }

        /**
         * Publishes the polled song and schedules the next poll after the reply's refresh period;
         * a refresh of 30 waits 30000 ms. A null reply ends the chain.
         */
        @Override
        public void onResponse(Live365Metadata metadata) {
            if (metadata != null) {
                // Metadata was loaded so start next request after refresh period
                if (_customMetadataUrl != null) {
                    onNewSong(new Song(metadata.getArtist(), metadata.getTitle(), metadata.getAlbumArtLink(),
                            _lastStreamId, _lastStreamName));
                    _handler.postDelayed(_customMetadataHandler, metadata.getRefresh() * 1000L);
                }
            }
        }
    }

    /**
     * Bridges network changes for live and Triton streams. Losing the network stops playback, arms
     * a restart and starts a 10 s give-up timer. When the network returns within that time, the
     * stream restarts at once. A change of network type while connected stops the stream and
     * restarts it after 250 ms. Podcasts are never touched.
     */
    private class ConnectivityActionReceiver extends BroadcastReceiver {
        private ConnectivityManager _connectivityManager;
        /**
         * Starts at -1 and is updated after every broadcast, so a change of type is measured
         * against the network seen last time.
         */
        private int _lastNetworkType = -1;
        private boolean _wasPlayingBeforeNetworkAction = false;
        /**
         * Runs when the network stays away for 10 s: the restart is dropped and the STOPPED
         * broadcast that was held back is finally sent.
         */
        private Runnable _clearRestartRunnable = new Runnable() {
            @Override
            public void run() {
                _wasPlayingBeforeNetworkAction = false;
                broadcastStopped(false, false);
            }
        };
        private Runnable _restartRunnable = new Runnable() {
            @Override
            public void run() {
                restartLastStream();
            }
        };

        /**
         * Read by the stop and completion paths and by updatePlaybackState, so an armed restart
         * keeps reporting the stream as playing instead of stopped.
         */
        public boolean wasPlayingBeforeNetworkAction() {
            return _wasPlayingBeforeNetworkAction;
        }

        /**
         * Cancels the give-up timer, a pending restart after a network switch and the restart flag.
         * It is called when the user starts or stops playback, so an armed restart on network
         * return no longer applies.
         */
        public void reset() {
            _handler.removeCallbacks(_clearRestartRunnable);
            _handler.removeCallbacks(_restartRunnable);
            _wasPlayingBeforeNetworkAction = false;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (_connectivityManager == null) {
                _connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            }
            NetworkInfo activeNetworkInfo = _connectivityManager.getActiveNetworkInfo();
            if (_wasPlayingBeforeNetworkAction) {
                if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                    _handler.removeCallbacks(_clearRestartRunnable);
                    _wasPlayingBeforeNetworkAction = false;
                    restartLastStream();
                }
            } else if (_lastStreamType != StreamType.PODCAST && isNormalPlaying()) {
                if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                    if (activeNetworkInfo.getType() != _lastNetworkType) {
                        // The flag is set before stop() so stopNormal withholds STOPPED.
                        // _restartRunnable then goes through play or playTriton, which call reset
                        // and clear the flag.
                        _wasPlayingBeforeNetworkAction = true;
                        stop();
                        broadcastBuffering();
                        // Restart shortly after the network switch
                        _handler.postDelayed(_restartRunnable, 250);
                    }
                } else {
                    // Here stop() runs before the flag is set, so STOPPED is broadcast and then
                    // BUFFERING replaces it.
                    stop();
                    _wasPlayingBeforeNetworkAction = true;
                    _handler.postDelayed(_clearRestartRunnable, 10000);
                    broadcastBuffering();
                }
            }
            _lastNetworkType = activeNetworkInfo != null ? activeNetworkInfo.getType() : -1;
        }
    }

    /**
     * Receiver implements BroadcastReceiver so that we can stop the stream if a new 
     * noisy audio stream event occurs.
     */
    private class NoisyAudioStreamReceiver extends BroadcastReceiver {
        /**
         * Live streams stop when output becomes noisy. Podcasts and Triton streams go through
         * pause, which for Triton stops the player.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) &&
                    MediaService.this.isPlaying()) {
                if (_lastStreamType == StreamType.LIVE_STREAM) {
                    MediaService.this.stop();
                } else {
                    MediaService.this.pause();
                }
            }
        }
    }

    /**
     * Implementation of AsyncTask to read and handle PLS file for playback
     */
    private static class LoadPlsTask extends AsyncTask<String, Void, String> {
        /**
         * The download runs off the main thread. The anonymous subclass in play overrides
         * onPostExecute, which runs on the main thread, to feed the result back into play.
         */
        @Override
        protected String doInBackground(String... plsURL) {
            return parsePls(plsURL[0]);
        }
    }

    /**
     * Parses a PLS file
     *
     * @param data
     *            The URL of the PLS file
     * @return The first stream location listed.
     */
    private static String parsePls(String data) {
        // Reads the whole body, one char per byte, and returns the text after the first "File1="
        // up to the next newline, trimmed so a trailing '\r' is removed. Any failure, including a
        // file without "File1=", is caught and yields an empty string.
        String audioURL = "";
        try {
            String line = "";

            URL streamURL = new URL(data);
            URLConnection con = streamURL.openConnection();
            con.connect();
            InputStream is = con.getInputStream();

            StringBuilder sb = new StringBuilder();

            int item;
            while ((item = is.read()) != -1) {
                sb.append((char) item);
            }
            is.close();

            String[] dataArray = sb.toString().split("File1=");

            String[] lines = dataArray[1].split("\n");
            line = lines[0];

            audioURL = line.trim();
        } catch (Exception e) {
            Log.e(TAG, "Exception parsing PLS: " + e.getMessage(), e);
        }

        return audioURL;
    }
    
    /**
     * Implementation of AsyncTask to read and handle M3U file for playback
     */
    private static class LoadM3uTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... m3uURL) {
            return parseM3u(m3uURL[0]);
        }
    }

    /**
     * Parses a M3U file
     *
     * @param data
     *            The URL of the M3U file
     * @return The first non-comment line of the M3U, or an empty string.
     */
    private static String parseM3u(String data) {
        // Drops everything from each '#' to the end of its line, including that newline, and
        // returns the first remaining line, trimmed. For "#EXTM3U\n#EXTINF:-1,x\n<stream>\n" this
        // gives <stream>. If reading fails part way, whatever was read is still parsed, and an
        // empty result yields an empty string.
        String line = "";
        String audioURL = "";
        StringBuilder sb = new StringBuilder();

        try {
            URL streamURL = new URL(data);
            URLConnection con = streamURL.openConnection();
            con.connect();
            InputStream is = con.getInputStream();
			int c;
			boolean skipNotes = false;

			sb.delete(0, sb.length());

			while ((c = is.read()) != -1) {
				// A '#' also cuts off the rest of a line when it appears in the middle of that
				// line.
				if ((char)c == '#')
					skipNotes = true;

				if (!skipNotes)
					sb.append((char)c);

				if ((char)c == '\n')
					skipNotes = false;
			}
			is.close();
        } catch (Exception e) {
            Log.e(TAG, "Exception parsing M3U.", e);
        }

        if (sb.length() > 0) {
        	String[] dataArray = sb.toString().split("\n");

        	line = dataArray[0];

        	audioURL = line.trim();
        }
        
        return audioURL;
    }

    /**
     * Every 2 s sends the wall-clock time in whole seconds as the playhead position. It stops when
     * interrupted by stopNielsen or when _nielsen becomes null.
     */
    private class PlayerPositionUpdaterThread extends Thread {
        public PlayerPositionUpdaterThread() {
            super("PlayerPositionUpdater");
        }

        @Override
        public void run() {
            while (!isInterrupted() && _nielsen != null) {
                long position = new Date().getTime() / 1000;
                Log.d(TAG, "Nielsen - setting playhead position: " + position);
                _nielsen.setPlayheadPosition(position);
                try {
                    sleep(2000);
                } catch (InterruptedException e) {
                    Log.d(TAG, "Nielsen - interrupting playhead position updater.");
                    break;
                }
            }
            Log.d(TAG, "Nielsen - playhead position updater ending.");
        }
    }

    private static String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect. NO_WRAP keeps the data URI on
        // one line.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
        return "data:image/png;base64," + Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Wraps each entry in '~' and joins them as alternatives, so {"music","talk"} becomes
     * "~music~|~talk~". Entries are inserted as regular-expression text. A null or empty list
     * gives null, meaning no metadata is filtered.
     */
    private static Pattern buildRequireMetaPattern(String[] requireMetaList) {
        Pattern requireMetaPattern = null;
        if (requireMetaList != null && requireMetaList.length != 0) {
            final StringBuilder builder = new StringBuilder("~").append(requireMetaList[0])
                    .append("~");
            for (int i = 1; i < requireMetaList.length; i++) {
                builder.append("|~").append(requireMetaList[i]).append("~");
            }
            requireMetaPattern = Pattern.compile(builder.toString());
        }
        return requireMetaPattern;
    }

    private static boolean useCustomMetadataHandler(String streamLink) {
        // Case-insensitive substring test on the stream address, chosen by the play paths before
        // proxy capture.
        return streamLink.toLowerCase(Locale.US).contains("live365.com");
    }

    /**
     * Turns a URI from buildTritonUri into the station Bundle given to TritonPlayer. Exactly four
     * '/'-separated parts are required, or the result is null. A fragment adds a nested
     * StreamParamsExtra bundle holding banners, and location tracking is always switched off.
     */
    private static Bundle createStationBundle(Uri tritonStreamUri) {
        String[] parts = tritonStreamUri.getSchemeSpecificPart().split("/");
        if (parts.length != 4) {
            return null;
        }
        Bundle streamParamsExtra = null;
        String fragment = tritonStreamUri.getFragment();
        if (fragment != null) {
            streamParamsExtra = new Bundle(1);
            streamParamsExtra.putString("banners", fragment);
        }
        Bundle station = new Bundle(6);
        if (streamParamsExtra != null) {
            station.putBundle("StreamParamsExtra", streamParamsExtra);
        }
        station.putBoolean("EnableLocationTracking", false);
        station.putString("BroadcasterId", parts[0]);
        station.putString("AppId", parts[1]);
        station.putString("Id", parts[2]);
        station.putString("Callsign", parts[3]);
        return station;
    }

    /**
     * Releases all three players, then builds the one the type needs: StreamPlayer for live
     * streams on Jelly Bean and later, none for TRITON (playTriton builds that one), MediaPlayer
     * otherwise. The state flags are reset as well, so callers set _isPreparing or _isCancelled
     * afterwards.
     */
    private void initializeMediaPlayer(StreamType streamType) {
        if (_tritonPlayer != null) {
            _tritonPlayer.release();
            _tritonPlayer = null;
        }
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        if (_streamPlayer != null) {
            _streamPlayer.release();
            _streamPlayer = null;
        }
        if (USE_STREAM_PLAYER && streamType == StreamType.LIVE_STREAM) {
            _streamPlayer = new StreamPlayer();
            _streamPlayer.setListener(this);
        } else if (streamType != StreamType.TRITON) {
            _mediaPlayer = new MediaPlayer();
            _mediaPlayer.setOnBufferingUpdateListener(this);
            _mediaPlayer.setOnCompletionListener(this);
            _mediaPlayer.setOnErrorListener(this);
            _mediaPlayer.setOnInfoListener(this);
            _mediaPlayer.setOnPreparedListener(this);
            _mediaPlayer.setOnSeekCompleteListener(this);
            // A partial wake lock keeps the CPU running while MediaPlayer plays with the screen
            // off.
            _mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        }
        _isPaused = false;
        _isCancelled = false;
        _isPreparing = false;
        _lastMetadata = "";
        _lastSong = null;
    }

    private static boolean equalBundles(Bundle first, Bundle second) {

        // Compares key by key after checking sizes, recursing into nested bundles such as
        // StreamParamsExtra. A key whose value is null in the first bundle makes the bundles
        // unequal even when the second also holds null.
        if (first.size() != second.size())
            return false;

        Set<String> keys = first.keySet();
        for (String key : keys) {
            Object firstValue = first.get(key);
            Object secondValue = second.get(key);

            if (firstValue instanceof Bundle && secondValue instanceof Bundle) {
                if (!equalBundles((Bundle) firstValue, (Bundle) secondValue)) {
                    return false;
                }
            } else if (firstValue == null || !firstValue.equals(secondValue)) {
                // Null values never count as equal
                return false;
            }
        }

        return true;
    }

    /**
     * Derives session state from isPlaying. A pending network restart counts as playing. Before
     * Lollipop, idle is shown as paused rather than stopped. The offered action is play when idle,
     * pause for a playing podcast and stop for other playing streams. For example, a stopped live
     * stream on Lollipop gets STATE_STOPPED with ACTION_PLAY.
     */
    private void updatePlaybackState() {
        final PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        int state;
        if (!isPlaying() && !_connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
            stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY);
            if (isPaused() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                state = PlaybackStateCompat.STATE_PAUSED;
            } else {
                state = PlaybackStateCompat.STATE_STOPPED;
            }
        } else {
            stateBuilder.setActions(_lastStreamType == StreamType.PODCAST ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_STOP);
            state = PlaybackStateCompat.STATE_PLAYING;
        }
        stateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1);
        final PlaybackStateCompat playbackState = stateBuilder.build();
        _mediaSession.setPlaybackState(playbackState);
        state = playbackState.getState();
        // The notification is started for playing and paused states only; nothing here stops it.
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED) {
            _mediaNotificationManager.startNotification();
        }
    }

    private MediaNotificationManager _mediaNotificationManager;

    /**
     * The session handles media buttons and transport controls. Button events go to
     * handleMediaKey. Play resumes a podcast or restarts any other stream. Pause and stop pause a
     * podcast, but stop other streams after cancelling any network restart.
     */
    private void createMediaSession() {
        _mediaSession = new MediaSessionCompat(this, TAG, _mediaEventReceiver, null);
        _mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        _mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                if (mediaButtonEvent != null) {
                    KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    return event != null && handleMediaKey(event);
                }
                return false;
            }

            @Override
            public void onPlay() {
                if (_lastStreamType == StreamType.PODCAST) {
                    MediaService.this.resume();
                } else {
                    MediaService.this.restartLastStream();
                }
            }

            @Override
            public void onPause() {
                if (_lastStreamType == StreamType.PODCAST) {
                    MediaService.this.pause();
                } else {
                    _connectivityActionReceiver.reset();
                    MediaService.this.stop();
                }
            }

            @Override
            public void onStop() {
                if (_lastStreamType == StreamType.PODCAST) {
                    MediaService.this.pause();
                } else {
                    _connectivityActionReceiver.reset();
                    MediaService.this.stop();
                }
            }

            @Override
            public void onSeekTo(long pos) {
                seekTo((int) pos);
            }
        });
        // Gives MediaButtonReceiver a reference to this instance; cleanup sets it back to null.
        MediaButtonReceiver.setMediaService(this);
    }

    /**
     * Binding hands out the service object itself, so it works only for clients in the same
     * process.
     */
    public class LocalBinder extends Binder {
        /**
         * Get a reference to this Service, so that the Activity can access it.
         *
         * @return A reference to this service.
         */
        public MediaService getService() {
            return MediaService.this;
        }
    }

    /**
     * Builds the same PLAY intent as playStream, but it can also carry a TuneGenie link and an
     * ADTS address. The type is always LIVE_STREAM and metadata capture is always on. Fields left
     * unset are still sent as null extras, so an unset Nielsen pair clears measurement.
     */
    public static class PlayStreamCommandBuilder {
        private final Context _context;
        private final String _streamName;
        private final Uri _streamUri;
        private String _imageLink;
        private String _nielsenAppInfo;
        private String _nielsenMetadata;
        private String _tuneGenieLink;
        private String _adtsStream;
        private String[] _metaRequireList;
        private int _streamId = 0;
        private boolean _captureMetadata = true;
        private String _metadataDelimiter = " - ";
        private boolean _isArtistFirst = true;
        private StreamType _streamType = StreamType.LIVE_STREAM;

        public PlayStreamCommandBuilder(Context context, Uri streamUri, String streamName) {
            _context = context;
            _streamUri = streamUri;
            _streamName = streamName;
        }

        public PlayStreamCommandBuilder setStreamId(int streamId) {
            _streamId = streamId;
            return this;
        }

        public PlayStreamCommandBuilder setImageLink(String imageLink) {
            _imageLink = imageLink;
            return this;
        }

        public PlayStreamCommandBuilder setNeilsenInfo(String nielsenAppInfo, String nielsenMetadata) {
            _nielsenAppInfo = nielsenAppInfo;
            _nielsenMetadata = nielsenMetadata;
            return this;
        }

        public PlayStreamCommandBuilder setMetadataDelimiter(String delimiter, boolean artistFirst) {
            _metadataDelimiter = delimiter;
            _isArtistFirst = artistFirst;
            return this;
        }

        public PlayStreamCommandBuilder setTuneGenieLink(String tuneGenieLink) {
            _tuneGenieLink = tuneGenieLink;
            return this;
        }

        public PlayStreamCommandBuilder setMetaRequireList(String... metaRequireList) {
            _metaRequireList = metaRequireList;
            return this;
        }

        /**
         * Honoured only on Jelly Bean and later. Elsewhere the stream URI is played and this
         * address is ignored.
         */
        public PlayStreamCommandBuilder setAdtsStream(String adtsStream) {
            _adtsStream = adtsStream;
            return this;
        }

        public void execute() {
            Intent playIntent = new Intent("com.quavaren.media.PLAY", _streamUri, _context, MediaService.class);
            playIntent.putExtra("com.quavaren.media.STREAM_ID", _streamId);
            playIntent.putExtra("com.quavaren.media.STREAM_NAME", _streamName);
            playIntent.putExtra("com.quavaren.media.STREAM_IMAGE_LINK", _imageLink);
            playIntent.putExtra("com.quavaren.media.STREAM_TYPE", _streamType.name());
            playIntent.putExtra("com.quavaren.media.CAPTURE_METADATA", _captureMetadata);
            playIntent.putExtra("com.quavaren.media.METADATA_DELIMITER", _metadataDelimiter);
            playIntent.putExtra("com.quavaren.media.METADATA_ARTIST_FIRST", _isArtistFirst);
            playIntent.putExtra("com.quavaren.media.META_REQUIRE_LIST", _metaRequireList);
            playIntent.putExtra("com.quavaren.media.NIELSEN_APP_INFO", _nielsenAppInfo);
            playIntent.putExtra("com.quavaren.media.NIELSEN_METADATA", _nielsenMetadata);
            playIntent.putExtra("com.quavaren.media.TUNE_GENIE_LINK", _tuneGenieLink);
            playIntent.putExtra("com.quavaren.media.ADTS_STREAM", _adtsStream);
            _context.startService(playIntent);
        }
    }

    /**
     * Enriches one song in up to two steps: a match lookup at _lastTuneGenieLink, then an art
     * lookup if the match fits and the song has no image. finish publishes the song after the last
     * step, after a failure or when there is no link. A cancelled lookup never publishes.
     */
    private class TuneGenieRequest implements Response.ErrorListener, Response.Listener<JSONObject> {
        private final Song _song;
        private JsonObjectRequest _request;
        private boolean _isFirstRequest = true;

        public TuneGenieRequest(Song song) {
            _song = song;
            if (TextUtils.isEmpty(_lastTuneGenieLink)) {
                _request = null;
            } else {
                // Create request for Tune Genie audio link
                _request = new JsonObjectRequest(Request.Method.GET, _lastTuneGenieLink, null, this, this);
            }
        }

        public void add() {
            // Null request means there was no Tune Genie link
            if (_request == null) {
                finish();
            } else {
                _requestQueue.add(_request);
            }
        }

        /**
         * _request always points at the current step, so this cancels whichever lookup is in
         * flight.
         */
        public void cancel() {
            // If a request is cancelled, song will never be added to the play list
            if (_request != null) {
                _request.cancel();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.w(TAG, "Error getting info from Tune Genie: " + error.getMessage(), error);
            // Will still add song to play list
            finish();
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // The same listener serves both steps, and this flag tells the match reply from
                // the art reply.
                if (_isFirstRequest) {
                    // The response is the audio match info
                    _isFirstRequest = false;
                    JSONObject meta = response.getJSONObject("meta");
                    String baseUrl = meta.getString("base_url");
                    JSONObject match = response.getJSONArray("response").getJSONObject(0);
                    String artist = match.getString("artist").toLowerCase(Locale.US);
                    String song = match.getString("song").toLowerCase(Locale.US);
                    // A match needs only one case-insensitive containment; for example, an artist
                    // "adele feat. x" matches a song by "Adele" whatever the title. The info link
                    // is base_url plus "/mx" plus the match's songlink.
                    if (artist.contains(_song.getArtistName().toLowerCase(Locale.US)) ||
                            song.contains(_song.getTitle().toLowerCase(Locale.US))) {
                        // Audio seems like a match, so add songlink info to song
                        _song.setInfoLink(baseUrl + "/mx" + match.getString("songlink"));

                        // If song does not have album art, fetch it
                        if (TextUtils.isEmpty(_song.getImageLink())) {
                            // The art request goes to the host of _lastTuneGenieLink, reuses its
                            // query string and adds sslg and aslg from the match.
                            Uri artLink = Uri.parse(_lastTuneGenieLink).buildUpon().path("/v1/music/track/")
                                    .encodedQuery(Uri.parse(_lastTuneGenieLink).getEncodedQuery())
                                    .appendQueryParameter("sslg", match.getString("sslg"))
                                    .appendQueryParameter("aslg", match.getString("aslg"))
                                    .build();
                            // Returns without calling finish; the art reply calls it later.
                            _request = new JsonObjectRequest(Request.Method.GET, artLink.toString(), null, this, this);
                            _requestQueue.add(_request);
                            // Early return because response to art request will call finish
                            return;
                        }
                    }
                } else {
                    // The response is album art
                    String albumArt = response.getJSONObject("response").getString("artwork");
                    // Artwork values that do not start with "http" are ignored, and the song keeps
                    // having no image.
                    if (albumArt.startsWith("http")) {
                        _song.setImageLink(albumArt);
                    }
                }
            } catch (JSONException e) {
                Log.w(TAG, "JSONException parsing Tune Genie info response: " + e.getMessage(), e);
            }

            finish();
        }

        /**
         * Adds the song to the playlist and broadcasts it, as the direct route in onNewSong does.
         */
        private void finish() {
            addToPlaylist(_song);
            broadcastMetadata(_song);
        }
    }
}
