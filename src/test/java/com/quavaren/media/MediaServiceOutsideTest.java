/*
 * Robolectric tests that drive MediaService through its static start methods and the MediaHarness.
 * They cover handing playback to and from a cast device, Triton stations and their cue points,
 * Nielsen metering and Live365 title polling. Each test gets a fresh harness, which starts the
 * stream server and initializes the cast manager that setUp then fetches. tearDown ends the cast
 * session and then closes the harness. Because harness waits consume broadcasts in order, each
 * test awaits actions in the order the service sends them.
 */
package com.quavaren.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.nielsen.app.sdk.AppSdk;
import com.quavaren.media.cast.QuavarenCastManager;
import com.tritondigital.player.TritonPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaServiceOutsideTest {
    private static final String NOT_ON_CAST = "This station cannot be played on a cast device.";
    private MediaHarness h;
    private QuavarenCastManager cast;

    @Before
    public void setUp() throws Exception {
        h = new MediaHarness(RuntimeEnvironment.getApplication());
        // getInstance is read after the harness exists because the harness constructor initializes
        // the cast manager.
        cast = QuavarenCastManager.getInstance();
    }

    @After
    public void tearDown() {
        cast.disconnect();
        h.close();
    }

    /**
     * The cast test checks that each value set here reappears in the remote MediaInfo. For
     * example, stream id 5 becomes customData "id" and the ADTS URL becomes "streamUrl".
     */
    private MediaService.PlayStreamCommandBuilder station() {
        return new MediaService.PlayStreamCommandBuilder(h.app, Uri.parse(h.server.url("/plain")), "KXYZ")
                .setStreamId(5).setImageLink(h.server.url("/logo.png")).setAdtsStream(h.server.url("/stream"));
    }

    /**
     * Runs a static start method, delivers its intent, then awaits the expected actions in the
     * order given, which must match the order the service broadcasts them.
     */
    private void command(Runnable staticCall, String... expected) {
        staticCall.run();
        h.deliver();
        for (String action : expected) {
            h.await(action);
        }
    }

    private MediaService startTriton(String callsign) {
        // The callsign is also used to build the station name, "<callsign> FM". Later assertions
        // read it back from the Triton player's station bundle.
        MediaService.playTritonStream(h.app, "1", "2", "3", callsign, 9, callsign + " FM", null, "b1");
        MediaService service = h.deliver();
        h.await("BUFFERING");
        h.await("PLAYING");
        return service;
    }

    @Test
    public void castLoadsTheStreamAndTakesPauseSeekResumeStop() throws Exception {
        station().execute();
        MediaService service = h.deliver();
        h.await("PLAYING");

        // Choosing a device while playing locally moves the stream to cast, which broadcasts
        // BUFFERING then PLAYING again.
        cast.onDeviceSelected("Living room");
        h.await("BUFFERING");
        h.await("PLAYING");
        MediaInfo media = cast.getRemoteMediaInformation();
        assertEquals(h.server.url("/plain"), media.getContentId());
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, media.getStreamType());
        assertEquals("KXYZ", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals(h.server.url("/logo.png"), media.getMetadata().getImages().get(0).getUrl().toString());
        assertEquals(h.server.url("/stream"), media.getCustomData().getString("streamUrl"));
        assertEquals(5, media.getCustomData().getInt("id"));

        command(() -> MediaService.pause(h.app), "PAUSED");
        assertTrue(cast.isRemoteMediaPaused());
        // A seek while casting must be reflected in the service's position, 5000 ms here.
        service.seekTo(5000);
        assertEquals(5000, service.getCurrentPosition());
        command(() -> MediaService.resume(h.app), "PLAYING");
        assertTrue(cast.isRemoteMediaPlaying());
        command(() -> MediaService.pause(h.app), "PAUSED");
        command(() -> MediaService.stop(h.app), "STOPPED");
        assertFalse(cast.isRemoteMediaLoaded());
    }

    @Test
    public void podcastComesBackLocallyAtTheRemotePositionOnDisconnect() throws Exception {
        String episode = h.server.url("/episode.mp3");
        // Registers a 600000 ms (ten-minute) duration with no preparation delay for the episode
        // URL, so ShadowMediaPlayer can prepare it and seeking to 30 s and 90 s stays in range.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(episode), new ShadowMediaPlayer.MediaInfo(600000, 0));
        command(() -> MediaService.playPodcast(h.app, Uri.parse(episode), "Show"), "BUFFERING", "PLAYING");
        MediaService service = h.bind();
        service.seekTo(30000);
        // Idling lets the 30000 ms seek settle before casting starts, so the remote session begins
        // there.
        h.idle();

        cast.onDeviceSelected("Living room");
        h.await("PLAYING");
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, cast.getRemoteMediaInformation().getStreamType());
        assertEquals(30000, cast.getCurrentMediaPosition());
        // This seek is made while casting. After disconnect the local player must resume at
        // exactly this 90000 ms.
        service.seekTo(90000);
        command(() -> MediaService.pause(h.app), "PAUSED");

        // Local playback comes back buffering and then paused, because the remote side was paused
        // when the device went away.
        cast.disconnect();
        h.await("BUFFERING");
        h.await("PAUSED");
        h.idle();
        assertFalse(cast.isConnected());
        assertTrue(service.isPaused());
        assertEquals(90000, service.getCurrentPosition());
        command(() -> MediaService.resume(h.app), "PLAYING");
        assertTrue(service.isPlaying());
    }

    @Test
    public void tritonStationIsRefusedOnCast() {
        // The device is chosen before the Triton station starts. Starting the station then shows
        // the toast and leaves cast disconnected.
        cast.onDeviceSelected("Living room");
        startTriton("KXYZ");
        assertEquals(NOT_ON_CAST, ShadowToast.getTextOfLatestToast());
        assertFalse(cast.isConnected());

        // The toast record is cleared so the next assertion sees only the toast from the second
        // device choice.
        ShadowToast.reset();
        cast.onDeviceSelected("Kitchen");
        h.idle();
        assertEquals(NOT_ON_CAST, ShadowToast.getTextOfLatestToast());
        assertFalse(cast.isConnected());
        // Refusing the cast device must not stop the Triton station playing locally.
        assertTrue(h.bind().isPlaying());
    }

    @Test
    public void tritonCuePointsBecomeSongsAndAdsAndAReplacedPlayerCannotStopTheNewOne() {
        startTriton("KXYZ");
        // A "track" cue carries artist, title and cover URL; the song broadcast must expose the
        // artist and cover link.
        Bundle track = new Bundle();
        track.putString("cue_type", "track");
        track.putString("track_artist_name", "Artist T");
        track.putString("cue_title", "Song T");
        track.putString("track_cover_url", h.server.url("/cover/t.png"));
        TritonPlayer.getLastCreated().receiveCuePoint(track);
        Song song = h.awaitSong();
        assertEquals("Artist T", song.getArtistName());
        assertEquals(h.server.url("/cover/t.png"), song.getImageLink());
        Bundle ad = new Bundle();
        ad.putString("cue_type", "ad");
        ad.putString("ad_vast_url", h.server.url("/vast.xml"));
        TritonPlayer.getLastCreated().receiveCuePoint(ad);
        assertEquals(h.server.url("/vast.xml"), h.await("TRITON_AD").getStringExtra("com.quavaren.media.TRITON_AD_URL"));

        // The broadcast count before the second station lets the check below look only at
        // broadcasts sent after the player was replaced.
        int before = h.broadcasts.size();
        MediaService service = startTriton("KABC");
        h.idle();
        assertFalse(h.actions().subList(before, h.broadcasts.size()).contains("STOPPED"));
        assertTrue(service.isPlaying());
        assertEquals("KABC", TritonPlayer.getLastCreated().getStation().getString("Callsign"));

        // An empty callsign must end in STOPPED with WAS_ERROR true, and it also stops the station
        // that was playing.
        MediaService.playTritonStream(h.app, "1", "2", "3", "", 9, "No call sign", null, "b1");
        h.deliver();
        assertTrue(h.await("STOPPED").getBooleanExtra("com.quavaren.media.WAS_ERROR", false));
        assertFalse(service.isPlaying());

        // The player left with no station matches no new one: it is released and the good station plays.
        assertSame(service, startTriton("KBAR"));
        assertEquals("KBAR", TritonPlayer.getLastCreated().getStation().getString("Callsign"));
        assertTrue(service.isPlaying());
    }

    @Test
    public void nielsenMetersLivePlayUntilStop() {
        // The recorded call list carries calls from earlier work, so only the entries after this
        // index are checked.
        int before = AppSdk.calls().size();
        station().setNeilsenInfo("{\"appid\":\"P1\"}", "{\"type\":\"radio\"}").execute();
        h.deliver();
        h.await("PLAYING");
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 s of real time for the first playhead report before stopping. If none
        // arrives, the assertion on the call after loadMetadata fails.
        while (!String.valueOf(AppSdk.calls()).contains("setPlayheadPosition") && System.currentTimeMillis() < end) {
            MediaHarness.sleep(20);
        }
        command(() -> MediaService.stop(h.app), "STOPPED");
        List<String> calls = AppSdk.calls().subList(before, AppSdk.calls().size());
        // Expected order: getInstance with the app id first, play with the callsign, loadMetadata
        // directly followed by a playhead report, and stop last.
        assertEquals("getInstance {\"appid\":\"P1\"}", calls.get(0));
        assertTrue(calls.toString(), calls.contains("play {\"channelName\":\"KXYZ\"}"));
        assertTrue(calls.contains("loadMetadata {\"type\":\"radio\"}"));
        assertTrue(calls.get(calls.indexOf("loadMetadata {\"type\":\"radio\"}") + 1).startsWith("setPlayheadPosition "));
        assertEquals("stop", calls.get(calls.size() - 1));
    }

    @Test
    public void live365MetadataIsPolledEveryRefreshUntilStopped() {
        h.server.setTitles("Artist L - Song L");
        // The refresh of 20 goes with the 20-second clock advance below, which is what triggers
        // the next title poll.
        h.server.setLive365Refresh(20);
        station().setAdtsStream(h.server.url("/live365.com/kxyz")).execute();
        h.deliver();
        Song song = h.awaitSong();
        assertEquals("Song L", song.getTitle());
        // The cover link is the server's /cover path for the lower-cased, hyphenated "artist -
        // song" text.
        assertEquals(h.server.url("/cover/artist-l-song-l.png"), song.getImageLink());

        h.server.setTitles("Artist M - Song M");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("Song M", h.awaitSong().getTitle());

        // A failed poll is tried again after the default refresh.
        h.server.failLive365Metadata(1);
        h.server.setTitles("Artist P - Song P");
        // Eight steps of 10 s advance the clock 80 s, with 200 ms of real time after each so that
        // poll requests can complete.
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            MediaHarness.sleep(200);
        }
        assertEquals("Song P", h.awaitSong().getTitle());

        command(() -> MediaService.stop(h.app), "STOPPED");
        h.server.setTitles("Artist N - Song N");
        // Forty seconds spans two 20-second refreshes. Any NEW_SONG after the last STOPPED would
        // mean polling continued after stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        MediaHarness.sleep(300);
        h.idle();
        assertFalse(h.actions().subList(h.actions().lastIndexOf("STOPPED"), h.broadcasts.size()).contains("NEW_SONG"));
    }
}
