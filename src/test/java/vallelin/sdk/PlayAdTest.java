/*
 * Drives the ad SDK under Robolectric through three play modes: interstitial in PlayAdActivity,
 * in-tuner inside an app's AdView tile, and audio-only with no view. It also covers what can end
 * or hold an ad: close, click-through, swipe, back, cancel, pause, a phone call, focus loss and a
 * background-thread crash. Further tests cover the in-app browser, the mic image and player reuse.
 * A new PlayTestSupport per test holds the SDK, a countable local server, a listener recording
 * callback names and a scripted voice reply. Tests request an ad, play it and advance time with
 * run, runToEnd, runUntil or idleFor until a condition holds.
 */
package vallelin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vallelin.sdk.state.StateType.*;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import vallelin.sdk.callbacks.AdAudioCallback;
import vallelin.sdk.inappbrowser.WebViewActivity;
import vallelin.sdk.model.AdAudio;
import vallelin.sdk.model.AdDisplayType;

/** The three forms of play and what can happen to an ad while it plays (jobs 9-11, 14-18, 21). */
@RunWith(RobolectricTestRunner.class)
public class PlayAdTest {
    /**
     * Holds the SDK, the server, the listener and the screen that the play helpers watch, and is
     * new for each test.
     */
    private PlayTestSupport t;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        t = new PlayTestSupport();
    }

    @After
    public void tearDown() {
        t.stop();
    }

    /** Starts the PlayAdActivity that playAsInterstitial asked for, as the OS does. */
    private PlayAdActivity interstitial(Advertisement ad) {
        // Robolectric records started activities without launching them, so this helper builds
        // PlayAdActivity from the recorded intent itself.
        t.xappAds.playAsInterstitial(ad);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayAdActivity.class.getName(), intent.getComponent().getClassName());
        PlayAdActivity activity = Robolectric.buildActivity(PlayAdActivity.class, intent).setup().get();
        // t.screen follows the interstitial's window from here on, so a test that returns to a
        // tile must set it back.
        t.screen = activity.getWindow().getDecorView();
        // Returns only once the ad view has been made visible.
        t.run(() -> activity.adView.getVisibility() == View.VISIBLE);
        return activity;
    }

    /** An app screen with a label and a 300 x 300 AdView tile. */
    private AdView tile() {
        // The label is child 0 and the AdView child 1 of the layout, which later tests rely on
        // when they reach the label through the parent.
        Activity activity = Robolectric.setupActivity(Activity.class);
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(new TextView(activity), 100, 100);
        AdView adView = new AdView(activity);
        layout.addView(adView, 300, 300);
        activity.setContentView(layout);
        t.screen = layout;
        return adView;
    }

    private void playInTile(AdView adView, Advertisement ad) {
        // Cleared so that has("playStarted") reflects this play only, not an earlier one.
        t.listener.calls.clear();
        t.xappAds.playAsInTuner(adView, ad);
        t.run(() -> adView.getVisibility() == View.VISIBLE && t.listener.has("playStarted"));
    }

    private static void touch(View view, int action, long time, float x, float y) {
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state. Down time
        // is always 0 here.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
    }

    @Test
    public void interstitialPlaysFullScreenInPlayAdActivity() throws Exception {
        // Without an ad the app hears the failure and no activity starts.
        t.xappAds.playAsInterstitial(null);
        // The failure arrives through the listener, so the test waits for it rather than checking
        // at once.
        t.run(() -> t.listener.has("playFailed"));
        assertEquals(3010, t.listener.error.getCode());
        assertNull(shadowOf(app).getNextStartedActivity());

        Advertisement ad = t.request("inter");
        PlayAdActivity activity = interstitial(ad);

        assertEquals(AdDisplayType.INTERSTITIAL, ad.getAdDisplayType());
        assertTrue(t.xappAds.isAdPresented());
        // Plays the ad through, after which the activity must finish itself.
        t.runToEnd();
        t.run(activity::isFinishing);
        // The view's own size is put back after the interstitial.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.adView.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.adView.getLayoutParams().height);
        assertEquals(true, t.lastAdResponse().get("success"));
    }

    @Test
    public void inTunerPlaysInTheAppsAdViewAfterAnAudioOnlyPlay() throws Exception {
        Advertisement ad = t.request("tile");
        // An audio-only play comes first, so the tile is tested after another mode has used the
        // same ad.
        t.xappAds.playAsAudioOnly(ad);
        t.runToEnd();
        AdView adView = tile();
        ViewGroup layout = (ViewGroup) adView.getParent();
        TextView label = (TextView) layout.getChildAt(0);
        // Background colours go to both the layout and the AdView. The final check shows that only
        // the layout's own colour remains on it.
        layout.setBackgroundColor(0xFF202020);
        t.xappAds.setHideViews(true);
        t.xappAds.setAdViewBackgroundColor(0xFF101060);

        playInTile(adView, ad);
        assertEquals(AdDisplayType.IN_TUNER, ad.getAdDisplayType());
        // setHideViews(true) hides the app's other views while the ad plays, here the label.
        assertEquals(View.GONE, label.getVisibility());
        t.runToEnd();
        t.run(() -> adView.getVisibility() == View.GONE);
        // Once the ad view is gone the label is shown again.
        assertEquals(View.VISIBLE, label.getVisibility());

        // After an interstitial, an audio-only ad and the tile again, the tile keeps its size and
        // the app's screen its label and colour.
        t.listener.calls.clear();
        interstitial(ad);
        t.runToEnd();
        t.listener.calls.clear();
        t.xappAds.playAsAudioOnly(ad);
        t.runToEnd();
        // The interstitial left t.screen on its own window, so it is pointed back at the tile's
        // layout.
        t.screen = layout;
        playInTile(adView, ad);
        t.runToEnd();
        t.run(() -> adView.getVisibility() == View.GONE);
        // Expected are the tile's 300 x 300 size, a visible label and the layout colour set above.
        assertEquals(List.of(300, 300, View.VISIBLE, 0xFF202020), List.of(adView.getLayoutParams().width, adView.getLayoutParams().height,
                label.getVisibility(), ((ColorDrawable) layout.getBackground()).getColor()));
    }

    @Test
    public void audioOnlyPlaysWithoutAViewUsingTheSessionsCues() throws Exception {
        Advertisement ad = t.request("radio");
        // Counted right after the request, before any play.
        assertEquals("each default cue is fetched once, at start", 5, t.server.requests("/audio/defaults/").size());
        t.xappAds.setHideViews(true);
        t.listener.calls.clear();

        t.xappAds.playAsAudioOnly(ad);
        t.runToEnd();
        // Exactly these two callbacks must arrive, in this order; any failure or extra call fails
        // the test.
        assertEquals(List.of("playStarted", "played"), t.listener.calls);
        assertEquals(AdDisplayType.AUDIO_ONLY, ad.getAdDisplayType());
        assertEquals(true, t.lastAdResponse().get("success"));
    }

    @Test
    public void closeClickThroughSwipeAndBackEachEndTheAd() throws Exception {
        String landing = t.server.url("/landing");
        Advertisement ad = t.request("touch", "targetUrl", landing);
        // A zero delay lets the close button show as soon as the ad starts.
        t.xappAds.enableCloseButton(0, TimeUnit.SECONDS);
        AdView adView = tile();

        playInTile(adView, ad);
        t.run(() -> adView.isClose());
        t.idleFor(100);
        // The point 275,30 lies 25 px in from the right edge of the 300 px tile and 30 px down,
        // where the close button is tapped.
        touch(adView, MotionEvent.ACTION_DOWN, 0, 300 - 25, 30);
        t.runToEnd();
        assertEquals(List.of(true, "cancel tapped"), List.of(t.lastAdResponse().get("canceled"), t.lastAdResponse().get("cancellationMethod")));

        // Click-through with no delay, together with cancelOnTouch, makes one touch on the ad both
        // open the landing page and end the ad.
        t.xappAds.enableClickThrough(true, true, 0, TimeUnit.MILLISECONDS);
        t.xappAds.cancelOnTouch(true);
        playInTile(adView, ad);
        // The tile's centre, away from the close corner.
        touch(adView, MotionEvent.ACTION_DOWN, 0, 150, 150);
        t.runToEnd();
        Intent browser = shadowOf(app).getNextStartedActivity();
        // The landing URL reaches WebViewActivity through its URL_KEY extra.
        assertEquals(landing, browser.getStringExtra(WebViewActivity.URL_KEY));
        Map<String, Object> clicked = t.lastAdResponse();
        assertEquals(List.of("CANCEL_TOUCHED", true), List.of(clicked.get("cancellationMethod"), clicked.get("touchClicked")));

        // Touch no longer cancels, so only the swipe below ends this play.
        t.xappAds.cancelOnTouch(false);
        t.xappAds.enableSwipeToClose(true);
        playInTile(adView, ad);
        // A leftward drag at constant height, from x 250 to x 60 over 30 ms, makes a 190 px swipe.
        touch(adView, MotionEvent.ACTION_DOWN, 0, 250, 150);
        touch(adView, MotionEvent.ACTION_MOVE, 10, 200, 150);
        touch(adView, MotionEvent.ACTION_MOVE, 20, 120, 150);
        touch(adView, MotionEvent.ACTION_UP, 30, 60, 150);
        t.runToEnd();
        // The swipe is handled while the ad is in its Prompt state.
        assertEquals("canceled from PromptState with swipe", t.lastAdResponse().get("cancellationDetails"));

        t.listener.calls.clear();
        PlayAdActivity activity = interstitial(ad);
        t.run(() -> activity.adView.isClose());
        // Back on the interstitial, once its close button shows, ends the ad as canceled.
        activity.onBackPressed();
        t.runToEnd();
        t.run(activity::isFinishing);
        assertEquals(true, t.lastAdResponse().get("canceled"));
    }

    @Test
    public void cancelPauseAndResumeControlThePlayingAd() throws Exception {
        // A GOTO action with a deal URL gives the ad an action to carry, but the test cancels
        // before any action is taken.
        Advertisement ad = t.request("control", "actions", List.of(PlayTestSupport.action("GOTO", "gotoUrl", t.server.url("/deal"))));
        assertFalse(t.xappAds.isAdRunning());
        t.xappAds.playAsAudioOnly(ad);
        t.run(() -> t.listener.has("playStarted"));
        // During play the ad counts as running, presented and playing at the same time.
        assertTrue(t.xappAds.isAdRunning() && t.xappAds.isAdPresented() && t.xappAds.isAdPlaying());

        // Paused in the intro cue, the ad stays there.
        assertTrue(t.xappAds.pauseAd());
        // A second of idle time shows the pause holds: the state stays Prompt and nothing plays.
        t.idleFor(1000);
        assertEquals(Prompt, t.xappAds.getAdDirector().getStateType());
        assertFalse(t.xappAds.isAdPlaying());
        t.xappAds.resumeAd();
        // Resuming is not immediate, so the test waits for playing to return.
        t.run(() -> t.xappAds.isAdPlaying());

        t.xappAds.cancelAd();
        t.runToEnd();
        assertFalse(t.xappAds.isAdRunning());
        // Cancelling from code ends the ad as canceled, with CANCEL_PROGRAMMATIC in the response.
        assertTrue(t.listener.adResult.isCanceled());
        assertEquals("CANCEL_PROGRAMMATIC", t.lastAdResponse().get("cancellationMethod"));
        assertEquals("Advertisement cancel requested. ", t.lastAdResponse().get("errorMessage"));
    }

    @Test
    public void tellMeMoresCloseButtonWaitsOutItsTimeAcrossPauses() throws Exception {
        // The tell-me-more audio lasts 2000 ms, and its close button is due 1000 ms into it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(t.xappAds.getAdDirector().getStateType() == TellMeMore ? 2000 : 250, 0));
        // The close button is due 1000 ms into the tell-me-more audio.
        t.xappAds.getXappViewManager().setCloseTMM(1000);
        t.voice.setReply("tell me more", 90);
        Advertisement ad = t.request("more", "moreInfoUrl", t.server.url("/media/more.wav"));
        AdView adView = tile();
        playInTile(adView, ad);
        // Plays until the director reaches TellMeMore, then waits until its audio is actually
        // playing.
        t.runUntil(TellMeMore);
        t.run(() -> ad.getTellMeMoreAudio().isPlaying());

        // Paused about 250 ms in and again about 500 ms in: the close waits while paused, then
        // the time left (the state resumes on the SDK's thread, a little after the call).
        t.idleFor(250);
        assertTrue(t.xappAds.pauseAd());
        t.xappAds.resumeAd();
        t.idleFor(250);
        assertTrue(t.xappAds.pauseAd());
        // This is the time still owed before the close, taken from the audio position at the
        // second pause. At a position of 500 ms, 500 ms remain.
        int left = 1000 - ad.getTellMeMoreAudio().getPosition();
        // A full second paused must not bring the close button.
        t.idleFor(1000);
        assertFalse(adView.isClose());
        t.xappAds.resumeAd();
        // At 150 ms short of the remaining time the button is still hidden. 400 ms later, 250 ms
        // past that time, it shows, which leaves room for the late resume.
        t.idleFor(left - 150);
        assertFalse(adView.isClose());
        t.idleFor(400);
        assertTrue(adView.isClose());
        t.runToEnd();
    }

    @Test
    public void phoneCallPausesTheAdUntilFocusReturnsAndFocusLossWithoutRegainFailsIt() throws Exception {
        Advertisement ad = t.request("interrupted");
        // The shadow audio manager exposes the focus listener the SDK registered, so focus changes
        // can be fed to it directly.
        ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        t.xappAds.playAsAudioOnly(ad);
        t.run(() -> t.xappAds.isAdPlaying());

        // The phone rings and its app takes the audio focus; the call ends and gives it back.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // A ringing call plus a transient focus loss is what the SDK sees when a phone app takes
        // the audio.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        t.idleFor(1000);
        // The state manager now treats the phone as not idle, and the ad has stopped playing.
        assertFalse(((XappStateManagerImpl) t.xappAds.getXappStateManager()).isPhoneIdle());
        assertFalse(t.xappAds.isAdPlaying());
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // With the call over and focus back, the ad resumes and plays to the end without being
        // canceled.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        t.runToEnd();
        assertEquals(List.of("playStarted", "played"), t.listener.calls.subList(2, 4));
        assertFalse(t.listener.adResult.isCanceled());

        t.listener.calls.clear();
        t.xappAds.playAsAudioOnly(ad);
        t.run(() -> t.xappAds.isAdPlaying());
        // Permanent focus loss stops playing at once, without waiting on a looper.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(t.xappAds.isAdPlaying());
        // The next focus request is refused, so the resume cannot get focus back.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        t.xappAds.resumeAd();
        t.runToEnd();
        t.idleFor(500);
        // The play ends as playFailed with code 3010 and a message naming the denied audio focus.
        assertEquals(List.of("playStarted", "playFailed"), t.listener.calls);
        assertEquals(3010, t.listener.error.getCode());
        assertTrue(t.listener.error.getMessage().contains("audiofocus was denied"));

        // After terminate a call reaches no listener of the SDK's.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        t.xappAds.terminate();
        // terminate completes asynchronously, so the test blocks until the listener hears it.
        SdkTestSupport.waitFor(() -> t.listener.has("terminated"));
        // The test passes if these call-state changes after terminate raise no error.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void inAppBrowserShowsThePageAndClosesOrOpensItInTheBrowser() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, PlayAdActivity.class);
        // The task list reports PlayAdActivity as the top activity while the in-app browser is
        // started.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(task));
        String page = t.server.url("/landing");
        // A string that is not a URL is refused with false.
        assertFalse(t.xappAds.startInAppBrowser("not a url"));

        // Button 0 closes the browser and button 1 opens the page in an outside browser; either
        // one finishes WebViewActivity.
        for (int button = 0; button < 2; button++) {
            assertTrue(t.xappAds.startInAppBrowser(page));
            WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            // Child 0 of the browser layout holds the buttons, and child 2 is the WebView.
            ViewGroup layout = (ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(page, shadowOf((WebView) layout.getChildAt(2)).getLastLoadedUrl());

            ((ViewGroup) layout.getChildAt(0)).getChildAt(button).performClick();
            assertTrue(browser.isFinishing());
            Intent external = shadowOf(app).getNextStartedActivity();
            // Close starts nothing, so the expected data is null. Open-in-browser starts an intent
            // whose data is the page.
            assertEquals(button == 0 ? null : page, external == null ? null : external.getDataString());
        }

        // With no app to open the page in, open-in-browser keeps the page open here.
        assertTrue(t.xappAds.startInAppBrowser(page));
        WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // With activity checking on, starting an intent that no activity resolves throws.
        // Open-in-browser therefore fails and the browser stays open.
        shadowOf(app).checkActivities(true);
        ViewGroup layout = (ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) layout.getChildAt(0)).getChildAt(1).performClick();
        assertFalse(browser.isFinishing());
    }

    @Test
    public void crashOnTheSdkThreadFailsTheAdAndTheSdkGoesOn() throws Exception {
        Advertisement ad = t.request("crash");
        t.xappAds.playAsAudioOnly(ad);
        t.run(() -> t.xappAds.isAdPlaying());
        // The background thread is captured before the crash, since the crash ends it.
        Thread crashed = t.xappAds.getXappThreadManager().getBackgroundHandler().getLooper().getThread();

        t.xappAds.getXappThreadManager().getBackgroundHandler().post(() -> {
            throw new IllegalStateException("boom");
        });
        // The crash reaches the app as playFailed, carrying the thrown exception.
        SdkTestSupport.waitFor(() -> t.listener.has("playFailed"));
        assertEquals("boom", t.listener.error.getThrowable().getMessage());
        t.runToEnd();
        t.idleFor(500);
        // Waits at most five seconds for the crashed thread to die.
        crashed.join(5000);
        assertFalse(crashed.isAlive());
        assertFalse(t.listener.has("played"));
        assertFalse("the ad's audio stops with it", ad.getPromptAudio().isPlaying());

        t.listener.calls.clear();
        // A new background thread serves the next play, which completes normally.
        t.xappAds.playAsAudioOnly(ad);
        t.runToEnd();
        assertEquals(List.of("playStarted", "played"), t.listener.calls);

        // A crash while no ad is presented ends no ad again.
        int responses = t.server.requests("/ad_response").size();
        // Captured again, because the thread now running is not the one that crashed.
        Thread idle = t.xappAds.getXappThreadManager().getBackgroundHandler().getLooper().getThread();
        t.xappAds.getXappThreadManager().getBackgroundHandler().post(() -> {
            throw new IllegalStateException("idle boom");
        });
        // The idle crash ends this thread too, yet no callback follows and no ad response is sent.
        idle.join(5000);
        t.idleFor(500);
        assertEquals(List.of("playStarted", "played"), t.listener.calls);
        assertEquals(responses, t.server.requests("/ad_response").size());
    }

    @Test
    public void micLevelIsDrawnWhileListeningOrHandedToTheApp() throws Exception {
        t.voice.setReply("go to", 90);
        Advertisement ad = t.request("mic", "actions", List.of(PlayTestSupport.action("GOTO", "gotoUrl", t.server.url("/deal"))));
        AdView adView = tile();
        // The 75 dp mic image sits centred, 15 dp above the tile's bottom edge.
        String mic = (150 - 75 / 2) + "," + (300 - 75 - 15);

        // mic is "113,210": 150 - 37 (75 / 2 in integer division) across, and 300 - 75 - 15 down,
        // with dp taken as pixels.
        playInTile(adView, ad);
        // Before listening starts, the mic image is not drawn.
        assertFalse(bitmapsDrawn(adView).contains(mic));
        t.runUntil(Listening);
        assertTrue(bitmapsDrawn(adView).contains(mic));
        t.runToEnd();

        List<String> levels = new CopyOnWriteArrayList<>();
        // With the image disabled, the callback gets the start, the levels and the end of
        // listening instead.
        t.xappAds.disableMicrophoneImage(true, new VolumeLevelCallback() {
            public void start() { levels.add("start"); }
            public void onRmsChanged(float rms, float level) { if (level > 0) levels.add("level"); }
            public void end() { levels.add("end"); }
        });
        playInTile(adView, ad);
        t.runUntil(Listening);
        assertFalse(bitmapsDrawn(adView).contains(mic));
        t.runToEnd();
        // containsAll ignores order and repeats, and "level" is only added for a level above zero.
        assertTrue(levels.containsAll(List.of("start", "level", "end")));
    }

    @Test
    public void cuePlayedAgainReleasesItsLastPlayerAndAnEndedCueStillAnswers() {
        // Players act as a device's do: a call on a released one throws.
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Players are recorded in creation order: the busy cue's two first, then the start cue's.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(shadow);
        });
        AdAudio busy = t.xappAds.getDefaultResourceService().getBusyAudio();
        AdAudio start = t.xappAds.getDefaultResourceService().getStartAudio();
        List<Object> heard = new CopyOnWriteArrayList<>();
        t.xappAds.getXappThreadManager().getBackgroundHandler().post(() -> {
            // The second playContinuously on the busy cue replaces its player, which must release
            // the first one.
            busy.playContinuously();
            busy.playContinuously();
            start.playWithCompletion(new AdAudioCallback() {
                public void onComplete(Void v) {
                    try {
                        // After its own completion the start cue is stopped, then asked for its
                        // position and told to resume. Any exception is recorded instead of lost.
                        start.stop();
                        heard.addAll(List.of(start.getPosition(), start.resume()));
                    } catch (RuntimeException e) {
                        heard.add(e);
                    }
                }
            });
        });
        t.run(() -> !heard.isEmpty());
        // The ended cue answers position 0 and resume false rather than throwing.
        assertEquals(List.of(0, false), heard);
        // The busy cue's first player is released (END) and its second one still plays.
        assertEquals(List.of(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.STARTED), List.of(players.get(0).getState(), players.get(1).getState()));
    }

    /** Where each bitmap is put when the view draws, as "left,top". */
    private static List<String> bitmapsDrawn(View view) {
        // Draws the view onto a canvas the size of the view, recording where each drawBitmap call
        // would place its bitmap.
        List<String> at = new ArrayList<>();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                at.add((int) left + "," + (int) top);
            }
        });
        return at;
    }

    @Test
    public void tapWhereTheCloseButtonWillShowIsAnAdTapUntilItShows() throws Exception {
        Advertisement ad = t.request("corner", "targetUrl", t.server.url("/landing"));
        // A 60 s delay keeps the close button hidden for the whole play.
        t.xappAds.enableCloseButton(60, TimeUnit.SECONDS);
        t.xappAds.enableClickThrough(true, true, 0, TimeUnit.MILLISECONDS);
        t.xappAds.cancelOnTouch(true);
        AdView adView = tile();

        playInTile(adView, ad);
        // A tap at 10,10 while no close button shows is taken as a touch on the ad.
        touch(adView, MotionEvent.ACTION_DOWN, 0, 10, 10);
        t.runToEnd();
        // With cancelOnTouch on, that tap ends the ad as CANCEL_TOUCHED.
        assertEquals("CANCEL_TOUCHED", t.lastAdResponse().get("cancellationMethod"));
    }
}
