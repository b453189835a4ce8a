package vallelin.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.View;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.adserver.AdServerStandIn;
import stubs.xvr.VoiceServer;
import vallelin.sdk.state.StateType;

/**
 * XappAds started on the ad-server stand-in with the voice-server stand-in set, a microphone that
 * hears silence, a tone and silence, ads requested as an app requests them, and the SDK's clock.
 */
class PlayTestSupport extends SdkTestSupport {
    final XappAds xappAds;
    final VoiceServer voice = new VoiceServer();
    /** Every state the director entered, in order. */
    final List<StateType> states = new CopyOnWriteArrayList<>();
    /** Drawn on every step of run(), as the display draws a shown window. */
    View screen;

    PlayTestSupport() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> mics = new ConcurrentHashMap<>();
        ShadowAudioRecord.setSourceProvider(record -> mics.computeIfAbsent(record, r -> new ShadowAudioRecord.AudioRecordSource() {
            int position;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++, position++) {
                    data[offset + i] = position >= 8000 && position < 16000 ? (short) (8000 * Math.sin(Math.PI * position / 8)) : 0;
                }
                return size;
            }
        }));
        xappAds = start();
        xappAds.setXvrServer(voice.getUrl());
        xappAds.registerStateChangeListener((from, to, ad, result) -> states.add(to));
    }

    /** Requests the ad of this name from the stand-in, as an app does, and returns it once loaded. */
    Advertisement request(String name, Object... fields) {
        Map<String, Object> ad = ad(name, "actions", new ArrayList<>(), "phrases", new ArrayList<>());
        for (int i = 0; i < fields.length; i += 2) {
            ad.put((String) fields[i], fields[i + 1]);
        }
        server.putAd(name, ad);
        AdRequest adRequest = new AdRequest();
        adRequest.setAdName(name);
        listener.ad = null;
        xappAds.requestAd(adRequest);
        waitFor(() -> listener.ad != null || listener.has("adFailed"));
        return listener.ad;
    }

    static Map<String, Object> action(String type, String field, String value) {
        return Map.of("actionType", type, field, value);
    }

    /** Advances the clock in 50 ms steps, running the main and background loopers, until the condition holds. */
    void run(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after states " + states + ", calls " + listener.calls);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            shadowOf(xappAds.getXappThreadManager().getBackgroundHandler().getLooper()).idle();
            if (screen != null && screen.getWidth() > 0) {
                screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
    }

    void runUntil(StateType state) {
        run(() -> xappAds.getAdDirector().getStateType() == state);
    }

    /** Runs until the ad has ended and the SDK is back in Reset. */
    void runToEnd() {
        run(() -> (listener.has("played") || listener.has("playFailed")) && !xappAds.isAdRunning());
    }

    /** Runs the loopers for this much more SDK time. */
    void idleFor(int millis) {
        long until = android.os.SystemClock.uptimeMillis() + millis;
        run(() -> android.os.SystemClock.uptimeMillis() >= until);
    }

    /** The body of the last ad response the stand-in received. */
    Map<String, Object> lastAdResponse() throws Exception {
        List<AdServerStandIn.Request> responses = server.requests("/ad_response");
        return AdServerStandIn.json(responses.get(responses.size() - 1).body);
    }

    @Override
    void stop() {
        voice.stop();
        super.stop();
    }
}
