/*
 * Robolectric tests drive MediaService through its static start helpers and its command builder,
 * then check the state broadcasts it sends, its getters and its media session. Each test gets a
 * fresh MediaHarness in setUp, which is closed in tearDown. h.deliver() follows each command and
 * returns the service. h.await(action) is then called in the order the states are expected, such
 * as BUFFERING before PLAYING. Live streams come from the harness's loopback station, while
 * podcasts and files come from ShadowMediaPlayer entries registered before playback starts.
 */
package com.quavaren.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileNotFoundException;


@RunWith(RobolectricTestRunner.class)
public class MediaServiceTest {
    private MediaHarness h;

    @Before
    public void setUp() throws Exception {
        h = new MediaHarness(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        h.close();
    }

    /**
     * Points the builder at an ADTS stream on the station and starts it. It returns only after
     * BUFFERING and then PLAYING have been awaited, so callers begin with a playing service.
     */
    private MediaService playAdts(String stationPath, MediaService.PlayStreamCommandBuilder builder) {
        builder.setAdtsStream(h.server.url(stationPath)).execute();
        MediaService service = h.deliver();
        h.await("BUFFERING");
        h.await("PLAYING");
        return service;
    }

    /**
     * Base command shared by the live tests: the station's /plain URL under the name KXYZ. Each
     * test adds its own options before execute.
     */
    private MediaService.PlayStreamCommandBuilder station() {
        return new MediaService.PlayStreamCommandBuilder(h.app, Uri.parse(h.server.url("/plain")), "KXYZ");
    }

    @Test
    public void liveStreamFromPlaylistBuffersPlaysAndStops() {
        MediaService service = playAdts("/stream.pls", station());
        // The first broadcast carries the URL as requested, the .pls playlist, while getStreamUrl
        // below reports the /stream entry it resolved to.
        assertEquals(h.server.url("/stream.pls"), h.broadcasts.get(0).getStringExtra("com.quavaren.media.STREAM_URL"));
        assertEquals("LIVE_STREAM", h.broadcasts.get(0).getStringExtra("com.quavaren.media.STREAM_TYPE"));
        assertEquals(h.server.url("/stream"), service.getStreamUrl());
        assertTrue(service.isPlaying());

        MediaService.stop(h.app);
        h.deliver();
        // With a default of true, the assertion passes only when the extra is present and false.
        assertFalse(h.await("STOPPED").getBooleanExtra("com.quavaren.media.WAS_ERROR", true));
        assertFalse(service.isPlaying());
        // The stopped stream's connection is closed, so the station stops sending it.
        long end = System.currentTimeMillis() + 5000;
        while (h.server.openStreams() > 0 && System.currentTimeMillis() < end) {
            MediaHarness.sleep(20);
        }
        assertEquals(0, h.server.openStreams());
    }

    @Test
    public void streamTitleBecomesSongWithArtInfoLinkAndPlaylistEntry() {
        h.server.setTitles("Artist A - Song A");
        // Stream id 7 names the playlist that is read at the end of the test.
        playAdts("/stream", station().setStreamId(7).setTuneGenieLink(h.server.url("/tunegenie?b=kxyz")));

        Song song = h.awaitSong();
        assertEquals("Artist A", song.getArtistName());
        assertEquals("Song A", song.getTitle());
        assertEquals(h.server.url("/cover/artist-a-song-a.png"), song.getImageLink());
        assertEquals(h.server.url("/mx/song/song-a"), song.getInfoLink());
        // The playlist entry's by-line joins artist and title with " - ", as the raw stream title
        // had them.
        assertEquals("Artist A - Song A", SongManager.getInstance(h.app).getPlaylist(7).get(0).getByLine());
    }

    @Test
    public void titleThatIsNotUrlEncodedIsKeptAsItCame() {
        // "% P" is not a valid percent escape, so the title must come through untouched rather
        // than decoded.
        h.server.setTitles("Crystal Waters - 100% Pure Love");
        playAdts("/stream", station());
        assertEquals("100% Pure Love", h.awaitSong().getTitle());
    }

    @Test
    public void refusedFocusOrAbsentFileStopsWithErrorAndIsNotPlaying() throws Exception {
        ShadowAudioManager audio = shadowOf((AudioManager) h.app.getSystemService(Context.AUDIO_SERVICE));
        // Focus is refused only for the next request. Playback must then end in STOPPED with
        // WAS_ERROR set, neither playing nor buffering.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        station().execute();
        MediaService service = h.deliver();
        assertTrue(h.await("STOPPED").getBooleanExtra("com.quavaren.media.WAS_ERROR", false));
        assertFalse(service.isPlaying());
        assertFalse(service.isBuffering());

        // Focus is granted again, so the second half fails only because opening the file throws
        // FileNotFoundException.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        String file = "file:///sdcard/Podcasts/absent.mp3";
        ShadowMediaPlayer.addException(DataSource.toDataSource(file), new FileNotFoundException(file));
        MediaService.playFile(h.app, Uri.parse(file), null, "Show", null);
        h.deliver();
        assertTrue(h.await("STOPPED").getBooleanExtra("com.quavaren.media.WAS_ERROR", false));
        assertFalse(service.isPlaying());
        // The media session also reports STATE_STOPPED after the failed start.
        assertEquals(PlaybackStateCompat.STATE_STOPPED, new MediaControllerCompat(h.app, service.getSessionToken())
                .getPlaybackState().getState());
    }

    @Test
    public void podcastFromM3uPausesResumesSeeksStopsAndRestarts() {
        String episode = h.server.url("/episode.mp3");
        // The 600000 ms duration registered for the episode URL is what getDuration must report
        // once the .m3u resolves to it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(episode), new ShadowMediaPlayer.MediaInfo(600000, 0));
        MediaService.playPodcast(h.app, Uri.parse(episode + ".m3u"), "Show");
        h.deliver();
        h.await("BUFFERING");
        h.await("PLAYING");
        MediaService service = h.bind();
        assertEquals(episode, service.getStreamUrl());
        assertEquals(MediaService.StreamType.PODCAST, service.getStreamType());
        assertEquals(600000, service.getDuration());

        MediaService.pause(h.app);
        h.deliver();
        h.await("PAUSED");
        assertTrue(service.isPaused());
        // Seek while paused; the position is read after h.idle() and must equal the seek target.
        service.seekTo(120000);
        h.idle();
        assertEquals(120000, service.getCurrentPosition());
        MediaService.resume(h.app);
        h.deliver();
        h.await("PLAYING");
        assertTrue(service.isPlaying());

        MediaService.stop(h.app);
        h.deliver();
        h.await("STOPPED");
        // restart after a stop replays the last stream, through BUFFERING to PLAYING again.
        MediaService.restart(h.app);
        h.deliver();
        h.await("BUFFERING");
        h.await("PLAYING");
    }

    @Test
    public void fileBuffersAndPlaysAsPodcast() {
        String file = "file:///sdcard/Podcasts/episode.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The second URL is a remote address for the same episode, yet getStreamUrl must still
        // report the local file.
        MediaService.playFile(h.app, Uri.parse(file), h.server.url("/episode.mp3"), "Show", null);
        h.deliver();
        h.await("BUFFERING");
        h.await("PLAYING");
        MediaService service = h.bind();
        assertEquals(file, service.getStreamUrl());
        assertEquals(MediaService.StreamType.PODCAST, service.getStreamType());
    }

    @Test
    public void mediaKeysStopAndRestartWithNotificationShown() {
        MediaService service = playAdts("/stream", station());
        // Playing puts the service in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Robolectric's controllers never see a session's metadata, so the song is handed to the
        // notification's controller as the platform would pass it on.
        MediaControllerCompat followed = ReflectionHelpers.getField(
                ReflectionHelpers.getField(service, "_mediaNotificationManager"), "_controller");
        shadowOf((MediaController) followed.getMediaController()).executeOnMetadataChanged(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Missy Higgins").putString(MediaMetadata.METADATA_KEY_TITLE, "Scar").build());
        h.idle();
        // The notification's title follows the title in the pushed metadata.
        assertEquals("Scar", String.valueOf(shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE)));

        // PLAY_PAUSE on a live stream stops rather than pauses: STOPPED is broadcast, the service
        // leaves the foreground and the notification is gone.
        pressKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        h.await("STOPPED");
        h.idle();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf((NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(MediaNotificationManager.NOTIFICATION_ID));
        // PLAY then starts the station again.
        pressKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        h.await("BUFFERING");
        h.await("PLAYING");

        // After h.controller is destroyed and cleared, a further PLAY key must send no broadcast,
        // so the count stays unchanged.
        h.controller.destroy();
        h.controller = null;
        int before = h.broadcasts.size();
        pressKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(before, h.broadcasts.size());
    }

    private void pressKey(int keyCode) {
        // ACTION_MEDIA_BUTTON is limited to this app's package and carries only a key-down event
        // for the given code.
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(h.app.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        h.app.sendBroadcast(press);
        h.idle();
    }

    @Test
    public void focusLossStopsGainRestartsHeadphonesUnpluggedStops() {
        playAdts("/stream", station());
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) h.app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

        // A transient focus loss stops playback outright, and regaining focus restarts it through
        // BUFFERING.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        h.await("STOPPED");
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        h.await("BUFFERING");
        h.await("PLAYING");

        // Audio becoming noisy, as when headphones are unplugged, stops playback.
        h.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        h.await("STOPPED");
    }

    @Test
    public void networkLossHoldsTheStreamAndRestartsItWhenBack() throws Exception {
        playAdts("/stream", station());
        ConnectivityManager connectivity = (ConnectivityManager) h.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the stream is stopped and BUFFERING follows, yet the session
        // state stays PLAYING while it waits.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        h.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        h.await("STOPPED");
        h.await("BUFFERING");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, new MediaControllerCompat(h.app, h.bind().getSessionToken())
                .getPlaybackState().getState());

        // A connected Wi-Fi network brings the stream back through BUFFERING to PLAYING.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        h.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        h.await("BUFFERING");
        h.await("PLAYING");
    }

    @Test
    public void metadataWithoutRequiredMarkerOrWithAdMarkerIsNoSong() {
        h.server.setTitles("Ad+Co~Buy+now~AD~", "BREAK~30~MUSIC~", "Hall+%26+Oates~Kiss+On+My+List~MUSIC~");
        // setMetaRequireList names the marker MUSIC. The first two titles must still yield no
        // song, and only the third one does.
        playAdts("/stream", station().setMetaRequireList("MUSIC"));

        int cleared = 0;
        Song song;
        // Each NEW_SONG without a SONG extra counts as cleared. The loop ends at the first one
        // that carries a song.
        while ((song = h.await("NEW_SONG").getParcelableExtra("com.quavaren.media.SONG")) == null) {
            cleared++;
        }
        assertEquals(2, cleared);
        // The "+" and "%26" in the raw title come out decoded as a space and "&".
        assertEquals("Hall & Oates", song.getArtistName());
        assertEquals("Kiss On My List", song.getTitle());
    }
}
