/*
 * Runs XVRRecognizer end to end under Robolectric against a local VoiceServer. The shadow
 * microphone reads from VoiceSignal, and the delegate turns each callback into a string on a
 * blocking queue, which the tests pop in the order they expect. newEngine creates the server that
 * tearDown stops, so every test has to call it.
 */
package vallelin.xvrclientandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.xvr.VoiceServer;
import vallelin.xvrclientandroid.structures.SpeechNotificationDelegate;

@RunWith(RobolectricTestRunner.class)
public class XVRRecognizerTest {

    /**
     * Callbacks can arrive on the notification thread; the blocking queue lets the test thread
     * wait for them in order.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private VoiceServer server;

    private final SpeechNotificationDelegate delegate = new SpeechNotificationDelegate() {
        @Override public void onSpeechStart() { events.add("start"); }
        @Override public void onSpeechEnd() { events.add("end"); }
        @Override public void playCueTone() { events.add("cue"); }
        @Override public void handleError(Exception e) { events.add("error " + e); }
        @Override public void onVolumeChange(int eventType, float time) { }
        @Override public void onResults(String[] results, int[] scores, long timeToDetection) {
            // Only the first result and score are recorded, together with the count, so the string
            // fixes both the best hypothesis and how many came back.
            events.add("results " + results.length + " " + results[0] + " " + scores[0]);
        }
        @Override public void timingCallback(String key, Long time) { }
    };

    @After
    public void tearDown() {
        server.stop();
    }

    private String next() throws InterruptedException {
        // Returns null after 20 seconds without an event, so a missing callback fails the next
        // assertEquals instead of hanging the test.
        return events.poll(20, TimeUnit.SECONDS);
    }

    private XVRRecognizer newEngine(int maxSpeechDuration) throws Exception {
        server = new VoiceServer();
        Context ctx = RuntimeEnvironment.getApplication();
        HandlerThread notifications = new HandlerThread("notifications");
        notifications.start();
        XVRRecognizer engine = new XVRRecognizer(VoiceSignal.RATE, maxSpeechDuration, 45, 5, 2, 8, 50, 1000, ctx);
        engine.setGrammar(new String[] {"call", "more"});
        // The notifications get a looper on their own thread, so they can be delivered while the
        // test thread is blocked in next().
        engine.setNotificationHandler(new Handler(notifications.getLooper()));
        engine.setAdUrl("http://127.0.0.1:1/");
        engine.setXvrServer(server.getUrl());
        engine.setAdUserAudioRoute("Phone");
        engine.setRequestKey("key-7");
        engine.setApplyCompression(true, ctx);
        engine.setNotificationDelegate(delegate);
        return engine;
    }

    @Test
    public void sameEngineRecognizesTwiceThroughMicVadFlacAndServer() throws Exception {
        XVRRecognizer engine = newEngine(5000);
        // In round 0 the server replies "call" with score 90. In round 1 it replies null, which
        // arrives as one empty result with score 0.
        String[] expected = {"results 1 call 90", "results 1  0"};
        for (int round = 0; round < 2; round++) {
            server.setReply(round == 0 ? "call" : null, 90);
            // A fresh source each round restarts the signal at sample 0, which the
            // sample-by-sample check below depends on.
            ShadowAudioRecord.setSource(new VoiceSignal());
            engine.prepareEngine();
            engine.startListening();

            // The delegate has to report in this order: cue tone, speech start, speech end, then
            // the result.
            assertEquals("cue", next());
            assertEquals("start", next());
            assertEquals("end", next());
            assertEquals(expected[round], next());
            assertEquals(round + 1, server.getRequestCount());
            assertEquals("FLAC", server.getLastHeaders().getFirst("Compression"));
            assertEquals("key-7", server.getLastHeaders().getFirst("User-RequestKey"));
            assertEquals("call,more", server.getLastHeaders().getFirst("Phrases"));
            // The server hears the microphone from its first chunk: 10 silent, 10 tone, 10 silent.
            short[] heard = VoiceSignal.decodeFlac(server.getLastAudio());
            // 30 chunks of 800 samples, each 50 ms at 16 kHz, make 24000 samples, or 1.5 s.
            assertEquals(30 * 800, heard.length);
            for (int i = 0; i < heard.length; i++) {
                assertEquals(VoiceSignal.sample(i), heard[i]);
            }
            // reset() is what lets the same engine be prepared and started again in the next
            // round.
            engine.reset();
        }
        engine.destroy();
        // After destroy, no stray callback such as a second result or a late error may remain.
        assertTrue(events.isEmpty());
    }

    @Test
    public void silenceUntilMaxSpeechDurationIsAnErrorAndSendsNothing() throws Exception {
        XVRRecognizer engine = newEngine(1000);
        // This source reports every read as complete but never writes a sample.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                return size;
            }
        });
        engine.prepareEngine();
        engine.startListening();

        assertEquals("cue", next());
        // With a maximum speech duration of 1000 ms and no speech heard, the engine reports an
        // IOException instead of start and end events.
        assertEquals("error java.io.IOException: No speech heard in 1000 ms", next());
        engine.destroy();
        // No audio was uploaded, because no speech was ever detected.
        assertEquals(0, server.getRequestCount());
    }
}
