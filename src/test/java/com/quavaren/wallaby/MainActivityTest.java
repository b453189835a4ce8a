/*
 * Robolectric tests cover MainActivity's launch: a preroll ad from the ad SDK, then the start of
 * MediaService for the station, under back, home, close, rotation, failed requests and restored
 * state. startStandIns starts the loopback servers, points the app_settings preferences at them
 * and records media broadcasts in _broadcasts. The stop method tears down every activity still
 * held and the service. Tests step the activity through ActivityController and use waitFor to
 * advance the main looper while the servers and the ad SDK's background thread work.
 * startedStation and await read what the app has started or broadcast.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;

import com.nielsen.app.sdk.AppSdk;
import com.quavaren.media.MediaService;
import com.quavaren.media.Song;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import stubs.adserver.AdServerStandIn;
import stubs.stream.StreamServer;
import stubs.xvr.VoiceServer;
import vallelin.sdk.XappAds;
import vallelin.sdk.XappStateManagerImpl;

/** The app's start: the launcher activity with the stand-in servers on loopback (README "Start the app"). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application _app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, so await can iterate while the receiver appends without a
     * ConcurrentModificationException.
     */
    private final List<Intent> _broadcasts = new CopyOnWriteArrayList<>();
    /**
     * Controllers are kept in launch order. relaunch and backBeforeReplyTo remove index 0, and the
     * stop method destroys whatever is left.
     */
    private final List<ActivityController<MainActivity>> _activities = new ArrayList<>();
    private AdServerStandIn _ads;
    private StreamServer _station;
    private VoiceServer _voice;
    /**
     * Set only by tests that start the service from the captured intent.
     */
    private ServiceController<MediaService> _service;

    @Before
    public void startStandIns() throws Exception {
        // The Facebook SDK's statics are cleared before any activity is built.
        FacebookTestSupport.reset();
        _ads = new AdServerStandIn();
        // Only this key is accepted; failedSessionOrAdRequestStartsStationWithoutPreroll also
        // tries an unknown one.
        _ads.acceptApiKey("wallaby-xapp-api-key");
        Map<String, Object> ad = new HashMap<>();
        ad.put("adId", "id-preroll");
        ad.put("adName", "preroll");
        ad.put("promptUrl", _ads.url("/media/prompt.wav"));
        ad.put("imageUrl", _ads.url("/media/image.png"));
        _ads.putAd("preroll", ad);
        _station = StreamServer.start();
        _station.setTitles("Artist A - Song A");
        _voice = new VoiceServer();
        // Grants every permission that the ad SDK's state manager lists as required.
        shadowOf(_app).grantPermissions(new XappStateManagerImpl().getRequiredPermissions());
        // commit writes synchronously, so the activity created afterwards reads these hosts and
        // stream URLs.
        _app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putString("ads_server_host", _ads.url(""))
                .putString("xvr_server", _voice.getUrl())
                .putString("cdn_host", _ads.host())
                .putString("loggly_url", _ads.url("/inputs/wallaby/tag/Android"))
                .putString("stream_url", _station.url("/plain"))
                .putString("adts_url", _station.url("/stream"))
                .putString("art_lookup_url", _station.url("/art"))
                .commit();
        IntentFilter filter = new IntentFilter();
        // Only the three states awaited by these tests are recorded.
        for (String action : new String[]{"BUFFERING", "PLAYING", "NEW_SONG"}) {
            filter.addAction("com.quavaren.media." + action);
        }
        LocalBroadcastManager.getInstance(_app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                _broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void stop() {
        if (_service != null) {
            _service.destroy();
        }
        for (ActivityController<MainActivity> activity : _activities) {
            // Each controller is paused, stopped and destroyed before the servers stop.
            activity.pause().stop().destroy();
        }
        _ads.stop();
        _station.stop();
        _voice.stop();
    }

    @Test
    public void appStartsWithPrerollAdThenStation() throws Exception {
        // A 250 ms duration for every source lets the preroll finish on its own.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
        MainActivity activity = launch();
        waitFor("ad played", () -> !_ads.requests("/ad_response").isEmpty());
        Map<String, Object> response = AdServerStandIn.json(_ads.requests("/ad_response").get(0).body);
        step("ad played: ad_response success=" + response.get("success") + " canceled=" + response.get("canceled"));
        assertEquals(Boolean.TRUE, response.get("success"));
        assertEquals(Boolean.FALSE, response.get("canceled"));
        // The dialog must close by itself once the ad ends.
        waitFor("dialog closed", () -> preroll(activity) == null);
        step("preroll dialog closed");

        Intent play = startedStation();
        assertTrue(play.getStringExtra("com.quavaren.media.NIELSEN_APP_INFO").contains("\"appVersion\":\"1.0\""));
        // The service is built from the activity's start intent, so it sees the same extras.
        _service = Robolectric.buildService(MediaService.class, play).create().startCommand(0, 1);
        Song song = null;
        // The states come in this order. After the loop, song holds the one from NEW_SONG, which
        // await accepts only with a SONG extra.
        for (String action : new String[]{"BUFFERING", "PLAYING", "NEW_SONG"}) {
            Intent broadcast = await(action);
            song = broadcast.getParcelableExtra("com.quavaren.media.SONG");
            step("stream " + action + (song != null ? ": " + song.getByLine() : ""));
        }
        assertEquals("Artist A - Song A", song.getByLine());
        // The launcher's Nielsen app info and metadata reach MediaService's measurement.
        String appInfo = play.getStringExtra("com.quavaren.media.NIELSEN_APP_INFO");
        String metadata = play.getStringExtra("com.quavaren.media.NIELSEN_METADATA");
        assertTrue(metadata, metadata.contains("\"assetid\":\"wallaby-radio\""));
        // Both strings must appear among AppSdk's recorded calls: the app info in getInstance and
        // the metadata in loadMetadata.
        assertTrue(AppSdk.calls().containsAll(Arrays.asList("getInstance " + appInfo, "loadMetadata " + metadata)));
    }

    @Test
    public void backAndCloseButtonDismissPrerollAndStartStation() {
        // A ten-minute duration keeps the ad playing until it is dismissed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // The close button's text color must follow this preference.
        _app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("foreground_color", "#FFFFFF00").commit();
        // The first pass dismisses with back and the second with the close button. Both must
        // cancel the ad and start the ADTS station while the activity stays open.
        for (boolean back : new boolean[]{true, false}) {
            MainActivity activity = launch();
            waitFor("ad playing", () -> XappAds.getInstance().isAdPlaying());
            // The view the ad SDK renders into must be the one inside the preroll dialog.
            assertSame(preroll(activity).getDialog().findViewById(R.id.playerAdXapp),
                    XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAdView());
            Button close = preroll(activity).getDialog().findViewById(R.id.playerAdXappCloseButton);
            assertEquals(0xFFFFFF00, close.getCurrentTextColor());
            if (back) {
                activity.onBackPressed();
            } else {
                close.performClick();
            }
            idle();
            assertEquals(null, preroll(activity));
            waitFor("ad canceled", () -> !XappAds.getInstance().isAdRunning());
            assertEquals(_station.url("/stream"), startedStation().getStringExtra("com.quavaren.media.ADTS_STREAM"));
            assertFalse(activity.isFinishing());
            relaunch();
        }
    }

    @Test
    public void failedSessionOrAdRequestStartsStationWithoutPreroll() {
        // With no preroll ad stored, the ad request gets no ad.
        _ads.putAd("preroll", null);
        for (String apiKey : new String[]{"unknown-key", "wallaby-xapp-api-key"}) {
            _app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("api_key", apiKey).commit();
            MainActivity activity = create();
            assertEquals(_station.url("/plain"), startedStation().getData().toString());
            assertEquals(null, preroll(activity));
            // The unknown key fails the session, so no ad request is made. The known key makes
            // exactly one request, and the station follows without a dialog.
            assertEquals(apiKey.equals("unknown-key") ? 0 : 1, _ads.requests("/ad_request").size());
            relaunch();
        }
    }

    @Test
    public void homeOrBackWhileAdIsOnItsWay() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Home before the reply: the ad waits for the return, then the station follows it.
        CountDownLatch reply = new CountDownLatch(1);
        MainActivity activity = createHoldingReplyTo("/ad_request", reply);
        // Home: pause, save state and stop, with the reply still held.
        ActivityController<MainActivity> controller = _activities.get(0).pause().saveInstanceState(new Bundle()).stop();
        reply.countDown();
        // The reply lands while the activity is stopped, so no dialog may be shown yet.
        waitFor("ad received", () -> !XappAds.getInstance().isRequestingAd());
        idle();
        assertEquals(null, preroll(activity));
        // Back in the foreground, the held ad is shown; back then cancels it and starts the
        // station.
        controller.restart().resume();
        waitFor("preroll", () -> preroll(activity) != null && preroll(activity).getDialog().isShowing());
        activity.onBackPressed();
        waitFor("ad canceled", () -> !XappAds.getInstance().isAdRunning());
        startedStation();
        relaunch();
        // Back before the reply: the session start, an ad, no ad, a session that fails to start.
        backBeforeReplyTo("/initialize");
        backBeforeReplyTo("/ad_request");
        // Before the third case the server stops offering an ad, and before the fourth it fails
        // the next /initialize once.
        _ads.putAd("preroll", null);
        backBeforeReplyTo("/ad_request");
        _ads.failNext("/initialize", 1);
        backBeforeReplyTo("/initialize");
    }

    /** Back while the reply to path is held back: once it comes, nothing is shown or started. */
    private void backBeforeReplyTo(String path) throws InterruptedException {
        CountDownLatch reply = new CountDownLatch(1);
        createHoldingReplyTo(path, reply).onBackPressed();
        // The SDK's background thread is taken before the activity goes, so its end can be
        // watched.
        Thread sdk = XappAds.getInstance().getXappThreadManager().getBackgroundHandler().getLooper().getThread();
        _activities.remove(0).pause().stop().destroy();
        reply.countDown();
        sdk.join(15000); // its looper quits once the session has ended and told the activity
        assertFalse(sdk.isAlive());
        idle();
        // Nothing started: no service intent is queued.
        assertEquals(null, shadowOf(_app).getNextStartedService());
    }

    @Test
    public void turnDuringPrerollStartsStation() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        launch();
        waitFor("ad playing", () -> XappAds.getInstance().isAdPlaying());
        Configuration landscape = new Configuration(_app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange recreates the activity, and get() returns the new instance, whose
        // dialog must close while the station starts.
        MainActivity turned = _activities.get(0).configurationChange(landscape).get();
        waitFor("dialog closed", () -> preroll(turned) == null);
        _service = Robolectric.buildService(MediaService.class, startedStation()).create().startCommand(0, 1);
        await("PLAYING");
        // Turned while the session starts or the ad is on its way: the station starts all the same.
        for (String path : new String[] {"/initialize", "/ad_request"}) {
            relaunch();
            CountDownLatch reply = new CountDownLatch(1);
            createHoldingReplyTo(path, reply);
            Configuration turn = new Configuration(_app.getResources().getConfiguration());
            // Turns to the opposite of the current orientation, whichever it is.
            turn.orientation = turn.orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
            _activities.get(0).configurationChange(turn);
            reply.countDown();
            // The station must start even though the reply arrives after the turn.
            startedStation();
        }
    }

    @Test
    public void settingsRestoredAfterProcessEnded() {
        _app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("autostart", false).commit();
        create().findViewById(R.id.settings).performClick();
        idle();
        Bundle state = new Bundle();
        _activities.get(0).saveInstanceState(state);
        // A new activity set up from the saved bundle, as after the process ended, must restore
        // the settings list with its entries.
        ActivityController<MainActivity> restored = Robolectric.buildActivity(MainActivity.class).setup(state);
        // Added so the stop method destroys it too.
        _activities.add(restored);
        ListFragment settings = (ListFragment) restored.get().getSupportFragmentManager().findFragmentById(R.id.feature_container);
        assertTrue(settings.getListAdapter().getCount() > 0);
    }

    /** Starts the app with the ad server's reply to path held back until reply counts down. */
    private MainActivity createHoldingReplyTo(String path, CountDownLatch reply) {
        _ads.holdReplies(path, reply);
        // Counting requests first means the wait ends only when this launch's request has reached
        // the server, whose reply stays held.
        int before = _ads.requests(path).size();
        MainActivity activity = create();
        waitFor(path, () -> _ads.requests(path).size() > before);
        return activity;
    }

    private MainActivity create() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        _activities.add(controller);
        step("launcher activity " + controller.get().getClass().getSimpleName() + " created");
        return controller.get();
    }

    /** Closes the app (its ad session ends) before the next start. */
    private void relaunch() {
        _activities.remove(0).pause().stop().destroy();
        // The ad SDK's application context is null once its session has ended.
        waitFor("session ended", () -> XappAds.getInstance().getApplicationContext() == null);
    }

    private MainActivity launch() {
        MainActivity activity = create();
        // Waits for the ad session key, then for the preroll dialog to be shown.
        waitFor("session", () -> XappAds.getInstance().getSessionKey() != null);
        step("ad session started: " + XappAds.getInstance().getSessionKey());
        waitFor("preroll", () -> preroll(activity) != null && preroll(activity).getDialog().isShowing());
        step("ad received, preroll dialog shown");
        return activity;
    }

    private static DialogFragment preroll(MainActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("preroll");
    }

    private Intent startedStation() {
        // A one-element array, because the lambda can capture only an effectively final variable.
        Intent[] found = new Intent[1];
        waitFor("station", () -> {
            // getNextStartedService removes the intent it returns. Intents for other services are
            // dropped while polling, and each station start is read once.
            Intent intent = shadowOf(_app).getNextStartedService();
            found[0] = intent != null && intent.getComponent().getClassName().equals(MediaService.class.getName()) ? intent : null;
            return found[0] != null;
        });
        step("station started: " + found[0].getData());
        return found[0];
    }

    private Intent await(String action) {
        Intent[] found = new Intent[1];
        waitFor(action, () -> {
            for (Intent intent : _broadcasts) {
                // Matched by suffix, and a NEW_SONG counts only with a SONG extra. The first match
                // in the list wins, since broadcasts are never removed.
                if (intent.getAction().endsWith(action) && (!action.equals("NEW_SONG") || intent.hasExtra("com.quavaren.media.SONG"))) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static void step(String what) {
        System.out.println("[app] " + what);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Each round moves the main looper's clock 20 ms and runs what is due, then sleeps 10
            // ms so the servers and the SDK thread can progress. After 15 seconds of real time it
            // fails with the step's name.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
