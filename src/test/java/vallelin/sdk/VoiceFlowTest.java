/*
 * Plays whole ads through XappAds under Robolectric and checks four outcomes: the director's state
 * sequence, the listener's callback words, the voice server's requests, and the body of the last
 * ad response. Each test gets a fresh PlayTestSupport that is stopped afterwards. playHearing sets
 * the voice server's reply, androidHears switches to Android's recognizer and feeds it results,
 * and the tests then run the loopers to the ad's end. One test calls RecognizingState's matcher
 * directly, and the tile tests draw an AdView to inspect its bitmaps.
 */
package vallelin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vallelin.sdk.PlayTestSupport.action;
import static vallelin.sdk.state.StateType.*;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Person;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.telephony.TelephonyManager;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import vallelin.sdk.inappbrowser.WebViewActivity;
import vallelin.sdk.model.ActionType;
import vallelin.sdk.state.AdDirectorContext;
import vallelin.sdk.state.RecognizingState;

/** The voice-interactive flow of jobs 12, 13, 19 and 20, and the matching rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class VoiceFlowTest {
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

    /** Plays the ad audio-only with the voice server answering the phrase, until the ad is over. */
    private Map<String, Object> playHearing(String phrase, String name, Object... fields) throws Exception {
        t.voice.setReply(phrase, 90);
        // Clearing before the request means each list starts with this ad's load: request() blocks
        // until the ad arrives, so on success calls begins with adCompleted.
        t.listener.calls.clear();
        t.states.clear();
        t.xappAds.playAsAudioOnly(t.request(name, fields));
        t.runToEnd();
        // Read only after runToEnd has seen played or playFailed and the ad has stopped running.
        return t.lastAdResponse();
    }

    @Test
    public void brandingAdSkipsListeningAndCompletesOnce() throws Exception {
        // A reply is set, yet an ad with no actions never listens, so the voice server is never
        // asked.
        Map<String, Object> response = playHearing("call now", "brand");
        // Extra SDK time after the end, so a late second completion would show up in calls.
        t.idleFor(500);

        assertEquals(List.of(Prompt, Unloading, Reset), t.states);
        assertEquals(List.of("adCompleted", "playStarted", "played"), t.listener.calls);
        assertEquals(0, t.voice.getRequestCount());
        assertEquals(true, response.get("success"));
    }

    @Test
    public void callDialsThroughTheVoiceServerAndEndsWithTheCall() throws Exception {
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        phone.setLine1Number("5550199");
        t.voice.setReply("call now", 90);
        Advertisement ad = t.request("call", "actions", List.of(action("CALL", "callPhoneNumber", "5550100")));
        t.xappAds.playAsAudioOnly(ad);
        // Stops as soon as the director enters Call, while the call is still open, so the dial
        // intent and the voice request can be read mid-ad.
        t.runUntil(Call);

        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());
        // The microphone's tone went to the voice server as FLAC, for this ad's request.
        byte[] audio = t.voice.getLastAudio();
        // The first four bytes are the FLAC stream marker.
        assertEquals("fLaC", new String(audio, 0, 4, "US-ASCII"));
        assertEquals("FLAC", t.voice.getLastHeaders().getFirst("Compression"));
        assertEquals(ad.getRequestKey(), t.voice.getLastHeaders().getFirst("User-RequestKey"));

        // The broadcast is delivered by idling the main looper before the call state changes.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // Off-hook then idle plays a call that is picked up and hung up; after that the ad leaves
        // Call for Unloading.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        t.runToEnd();

        assertEquals(List.of(Prompt, Listening, Recognizing, Action, Call, Unloading, Reset), t.states);
        assertTrue(t.listener.adResult.getAction().isActionType(ActionType.CALL));
        assertEquals("CALL", t.lastAdResponse().get("actionType"));
    }

    @Test
    public void gotoGoesToTheAppCallbackOrTheInAppBrowser() throws Exception {
        List<String> gone = new ArrayList<>();
        // URLs starting with this scheme are handed to gone::add.
        t.xappAds.setGoToCallbackURLSchemeFilter("wallaby:", gone::add);

        // The URL reaches the callback whole.
        playHearing("go to", "deep", "actions", List.of(action("GOTO", "gotoUrl", "wallaby://deal/7")));
        assertEquals(List.of("wallaby://deal/7"), gone);

        // The server's URL does not match the scheme filter, so it opens in WebViewActivity with
        // the URL as an extra.
        String page = t.server.url("/deal");
        assertEquals("GOTO", playHearing("go to", "web", "actions", List.of(action("GOTO", "gotoUrl", page))).get("actionType"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(page, browser.getStringExtra(WebViewActivity.URL_KEY));
    }

    @Test
    public void downloadOpensTheStoreOrPostsANotification() throws Exception {
        // The same action array serves both plays, so only the notification setting differs.
        Object[] download = {"actions", List.of(action("DOWNLOAD", "downloadUrlAndroid", t.server.url("/app?id=com.example.app")))};
        assertEquals("DOWNLOAD", playHearing("download app", "store", download).get("actionType"));
        assertEquals("market://details?id=com.example.app", shadowOf(app).getNextStartedActivity().getDataString());

        t.xappAds.enableNotifications(true);
        // With notifications on, the posted notification's content intent opens the download URL
        // itself.
        playHearing("download app", "later", download);
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(t.server.url("/app?id=com.example.app"), open.getDataString());
        t.xappAds.enableNotifications(false);
    }

    @Test
    public void downloadWhoseNotificationFailsOpensTheAppThenTheInstallPageOnce() throws Exception {
        String install = t.server.url("/app?id=com.example.app");
        t.xappAds.enableNotifications(true);
        // The app's notification cannot be built: its messaging style's user has no name.
        t.xappAds.setGotoDefaultNotification(new Notification.Builder(app).setStyle(new Notification.MessagingStyle(new Person.Builder().build())));
        playHearing("download app", "unposted", "actions", List.of(action("DOWNLOAD", "downloadUrlAndroid", install)));
        t.xappAds.enableNotifications(false);

        // The last started comes first.
        Intent page = shadowOf(app).getNextStartedActivity();
        // Started before the install page, this is the launch of the app's main activity.
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals("com.quavaren.wallaby.MainActivity", launch.getComponent().getClassName());
        // Both values go into one list so a failure shows URL and flag together; masking the flags
        // yields FLAG_ACTIVITY_NEW_TASK only when the page intent carries it.
        assertEquals(List.of(install, Intent.FLAG_ACTIVITY_NEW_TASK), List.of(page.getDataString(), page.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK));
        assertEquals(List.of(Prompt, Listening, Recognizing, Action, Unloading, Reset), t.states);
        // played appears once, so the failed notification did not end the ad twice.
        assertEquals(List.of("adCompleted", "playStarted", "played"), t.listener.calls);
    }

    @Test
    public void morePlaysTellMeMoreAndListensAgainForACustomAction() throws Exception {
        t.voice.setReply("tell me more", 90);
        // The CUSTOM action is matched by its own phrase, and its customData comes back as
        // metadata.
        Advertisement ad = t.request("more", "moreInfoUrl", t.server.url("/media/more.wav"),
                "actions", List.of(Map.of("actionType", "CUSTOM", "customPhrase", "deal me in", "customData", "{\"seat\":4}")));
        t.xappAds.playAsAudioOnly(ad);
        // The first reply, tell me more, moves the ad into TellMeMore.
        t.runUntil(TellMeMore);
        // The reply is switched while in TellMeMore, so the second Listening hears the custom
        // phrase.
        t.voice.setReply("deal me in", 90);
        t.runToEnd();

        assertEquals(List.of(Prompt, Listening, Recognizing, Action, TellMeMore, Listening, Recognizing, Action, Unloading, Reset), t.states);
        // One voice request per Listening.
        assertEquals(2, t.voice.getRequestCount());
        assertTrue(t.listener.adResult.isCustomActionRecognized());
        assertEquals("{\"seat\":4}", t.listener.adResult.getCustomActionMetadata());
        assertEquals("CUSTOM", t.lastAdResponse().get("actionType"));
    }

    @Test
    public void unrecognisedSpeechEndsInTheFailCue() throws Exception {
        // A null reply means the voice server names no phrase, so no action matches.
        Map<String, Object> response = playHearing(null, "fail", "actions", List.of(action("GOTO", "gotoUrl", t.server.url("/deal"))));

        assertEquals(List.of(Prompt, Listening, Recognizing, Action, Unloading, Reset), t.states);
        assertEquals("FAIL", response.get("actionType"));
        // No activity was started: the GOTO never ran.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void silenceInTheTileTimesOutAndEndsTheAd() throws Exception {
        // Sets a source that reports every read as full without writing into data, so the
        // microphone gives no tone.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                return size;
            }
        });
        // The AdView is made an activity's content so it is attached to a window for the in-tuner
        // play.
        Activity activity = Robolectric.setupActivity(Activity.class);
        AdView adView = new AdView(activity);
        activity.setContentView(adView);
        t.xappAds.playAsInTuner(adView, t.request("quiet", "actions", List.of(action("GOTO", "gotoUrl", t.server.url("/deal")))));
        t.runToEnd();

        // Recognizing ends without Action: the listening timeout cancels the ad, and its reason
        // goes to the server as cancellationDetails.
        assertEquals(List.of(Prompt, Listening, Recognizing, Unloading, Reset), t.states);
        assertEquals("canceled from RecognizingState LISTENING TIMED OUT", t.lastAdResponse().get("cancellationDetails"));
        // Nothing was heard, so no audio was sent.
        assertEquals(0, t.voice.getRequestCount());
    }

    @Test
    public void levelCallbackHearsStartLevelsAndEndOnTheMainThreadInOrder() throws Exception {
        // The thread of each callback is not fixed here, hence the copy-on-write list.
        List<String> calls = new CopyOnWriteArrayList<>();
        t.xappAds.disableMicrophoneImage(true, new VolumeLevelCallback() {
            public void start() { add("start"); }
            public void onRmsChanged(float rms, float level) { add("level"); }
            public void end() { add("end"); }

            /** Records the call with its thread; a run of the same call is recorded once. */
            private void add(String call) {
                // Tagging calls made off the main looper makes the exact-list assert check the
                // thread too.
                call += Looper.myLooper() == Looper.getMainLooper() ? "" : " off the main thread";
                // Collapses runs: level, level, start, level, level, end is kept as level, start,
                // level, end.
                if (calls.isEmpty() || !calls.get(calls.size() - 1).equals(call)) {
                    calls.add(call);
                }
            }
        });
        playHearing("go to", "levels", "actions", List.of(action("GOTO", "gotoUrl", t.server.url("/deal"))));

        // The engine gives the level of every chunk, from before speech is heard.
        assertEquals(List.of("level", "start", "level", "end"), calls);
    }

    @Test
    public void androidRecognizerHearsWhenTheAsrIsNotTheVoiceServer() throws Exception {
        // The single sentence carries a confidence score, so BUY is matched without the voice
        // server.
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("buy it")));
        results.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[] {0.8f});
        androidHears(results);
        t.runToEnd();

        assertEquals(List.of(Prompt, Listening, Recognizing, Action, Unloading, Reset), t.states);
        assertEquals("BUY", t.lastAdResponse().get("actionType"));
        assertEquals(0, t.voice.getRequestCount());
    }

    @Test
    public void aRecognitionWithNoSentenceEndsInTheFailCue() throws Exception {
        Bundle empty = new Bundle();
        // Results with no sentences and no scores, delivered the same way.
        empty.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>());
        empty.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[0]);
        androidHears(empty);
        // Read right after the results arrive and before the run, so the director holds an empty
        // sentence array rather than none.
        assertEquals(0, t.xappAds.getAdDirector().getResults().getSentences().length);
        t.runToEnd();

        assertEquals(List.of(Prompt, Listening, Recognizing, Action, Unloading, Reset), t.states);
        assertEquals("FAIL", t.lastAdResponse().get("actionType"));
    }

    @Test
    public void phrasesHomophonesAndKeywordsMatchFromTheConfidenceThreshold() {
        // A bare AdDirectorContext is enough: the matcher is called directly, with no play.
        RecognizingState recognizing = new RecognizingState(new AdDirectorContext());
        ActionType call = new ActionType(ActionType.CALL);
        // Homophones come from the SDK's own service for the CALL action.
        call.setHomophones(t.xappAds.getHomophoneService().getHomophonesForActionType(call));
        // The threshold is read from the server's speech config, so the asserts follow any change
        // there.
        int threshold = (Integer) t.server.speechConfig.get("confidenceThreshold");

        // Case is ignored, and a score equal to the threshold passes; one below it fails.
        assertTrue(recognizing.determineIfMatches(new String[] {"Call Now"}, call, new int[] {threshold}));
        assertFalse(recognizing.determineIfMatches(new String[] {"call now"}, call, new int[] {threshold - 1}));
        // A homophone may sit inside the result; the keyword must be a word of it.
        assertTrue(recognizing.determineIfMatches(new String[] {"the kona coffee"}, call, new int[] {threshold}));
        // Without homophones only the keyword counts.
        call.setHomophones(null);
        assertTrue(recognizing.determineIfMatches(new String[] {"please call me"}, call, new int[] {threshold}));
        // call inside recall is not a word of the result, so there is no match.
        assertFalse(recognizing.determineIfMatches(new String[] {"recall me"}, call, new int[] {threshold}));
        // Scores pair with sentences by index: no at 90 does not match, and please call me at
        // threshold - 1 is below the threshold.
        assertFalse(recognizing.determineIfMatches(new String[] {"no", "please call me"}, call, new int[] {90, threshold - 1}));
    }

    // Android's recognizer's results, and the tile's ad and mic images.

    /** Plays a BUY ad through Android's recognizer and hands it these results once ready and ended. */
    private ShadowSpeechRecognizer androidHears(Bundle results) {
        // Switches recognition to Android's recognizer before the ad is requested.
        t.xappAds.getVoiceRecognitionManager().setASR(1);
        t.states.clear();
        // Kept so the run below waits for the recognizer this play creates, not one left from
        // earlier.
        SpeechRecognizer before = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        t.xappAds.playAsAudioOnly(t.request("buy", "actions", List.of(action("BUY", "customData", "-"))));
        // Listening has started once the new recognizer has been given its intent.
        t.run(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != before
                && shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() != null);
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // Ready for speech plays the start cue and waits for it, as Android's callback thread does.
        Thread ready = new Thread(() -> recognizer.triggerOnReadyForSpeech(new Bundle()));
        ready.start();
        // The clock moves only while that thread waits for the cue, so a slow machine does not reach
        // the listening timeout.
        t.run(() -> {
            // Spins until the thread either parks in WAITING or finishes; each step of run() then
            // moves the clock 50 ms.
            while (ready.isAlive() && ready.getState() != Thread.State.WAITING) {
                Thread.onSpinWait();
            }
            // run() stops when the ready callback returns, which is after the start cue.
            return !ready.isAlive();
        });
        // End of speech and then the results are delivered on the test thread.
        recognizer.triggerOnEndOfSpeech();
        recognizer.triggerOnResults(results);
        // Returned so callers can read the recognizer intent.
        return recognizer;
    }

    @Test
    public void androidRecognizerTakesResultsWithoutScoresOrSentences() throws Exception {
        Bundle unscored = new Bundle();
        // Only sentences, with no CONFIDENCE_SCORES key.
        unscored.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("buy it")));
        ShadowSpeechRecognizer recognizer = androidHears(unscored);
        t.runToEnd();

        // An utterance may end before the 6 s listening timeout.
        assertTrue(recognizer.getLastRecognizerIntent().getLongExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 0) < 6000);
        // Without scores the phrase is not past the confidence threshold.
        assertEquals(List.of(Prompt, Listening, Recognizing, Action, Unloading, Reset), t.states);
        assertEquals("FAIL", t.lastAdResponse().get("actionType"));
    }

    /** Plays the ad in a tile of this size, drawn by the test, until it listens. */
    private AdView tileListening(int width, int height) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The FrameLayout gives the AdView exactly width by height.
        FrameLayout layout = new FrameLayout(activity);
        AdView adView = new AdView(activity);
        layout.addView(adView, width, height);
        activity.setContentView(layout);
        // run() draws this layout on each step, so the tile's draw code runs as the play advances.
        t.screen = layout;
        t.xappAds.getVoiceRecognitionManager().setASR(1);
        // An in-tuner play of a BUY ad through Android's recognizer; runUntil stops when the ad
        // listens.
        t.xappAds.playAsInTuner(adView, t.request("tile", "actions", List.of(action("BUY", "customData", "-"))));
        t.runUntil(Listening);
        return adView;
    }

    @Test
    public void adImageOfTheTilesOwnSizeIsDrawn() throws Exception {
        // The stand-in's ad image is 32 x 32 pixels.
        AdView adView = tileListening(32, 32);
        // Collects only what reaches drawBitmap(Bitmap, float, float, Paint).
        List<Bitmap> drawn = new ArrayList<>();
        adView.draw(new Canvas(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn.add(bitmap);
            }
        });

        // The first bitmap drawn is the ad image, kept at 32 pixels wide and not recycled.
        assertEquals(32, drawn.get(0).getWidth());
        assertFalse(drawn.get(0).isRecycled());
        // Cancelled and run to the end so the SDK is back in Reset before tearDown stops the
        // server.
        t.xappAds.cancelAd();
        t.runToEnd();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void micLevelAboveHalfFillsTheMicUpToTheLevel() throws Exception {
        AdView adView = tileListening(300, 300);
        // Pixel sizes below are dp values times this density, rounded.
        float dp = app.getResources().getDisplayMetrics().density;
        // Feeds level 60 straight to the AdView's own level callback, outside any recognizer.
        adView.new AdViewVolumeLevelCallback().onRmsChanged(0, 60);
        List<Bitmap> drawn = new ArrayList<>();
        // The level shown is the mean of the last five draws.
        for (int i = 0; i < 5; i++) {
            adView.draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                    drawn.add(bitmap);
                }
            });
        }
        // The last bitmap of the last draw is taken as the mic image.
        Bitmap mic = drawn.get(drawn.size() - 1);

        // Level 60 fills the 75 dp diamond from 30 dp down: the mic body shows red below, white above.
        assertEquals(Math.round(75 * dp), mic.getWidth());
        assertEquals(Color.argb(255, 198, 45, 125), mic.getPixel(Math.round(37.5f * dp), Math.round(40 * dp)));
        assertEquals(Color.WHITE, mic.getPixel(Math.round(37.5f * dp), Math.round(20 * dp)));
        // Ends the play as the other tile test does, so teardown finds the SDK in Reset.
        t.xappAds.cancelAd();
        t.runToEnd();
    }
}
