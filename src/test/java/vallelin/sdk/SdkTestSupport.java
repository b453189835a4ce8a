/*
 * Sets up the AdServerStandIn that the tests play against: it accepts one API key, and the SDK's
 * log URL and CDN host point at it before any XappAds exists. start() returns an XappAds started
 * with a Listener that turns every callback into a word, ad() builds the ad maps the server
 * serves, and waitFor() drives the Robolectric main looper until a condition holds.
 */
package vallelin.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.adserver.AdServerStandIn;
import vallelin.sdk.model.AdResult;
import vallelin.sdk.model.Error;
import vallelin.sdk.model.UserData;
import vallelin.sdk.service.DefaultResourceService;
import vallelin.sdk.service.LogglyService;

/** The ad-server stand-in, an app-side listener that records callbacks, and waiting on both. */
class SdkTestSupport {
    /**
     * start() sends this key, and the constructor tells the server to accept it, so both sides
     * read this one constant.
     */
    static final String API_KEY = "api-key-1";
    static final String APP_KEY = "app-key-1";

    final AdServerStandIn server;
    final Context context = RuntimeEnvironment.getApplication();
    final Listener listener = new Listener();

    /**
     * The server is made first because the log URL and CDN host below are built from its address.
     */
    SdkTestSupport() throws Exception {
        server = new AdServerStandIn();
        server.acceptApiKey(API_KEY);
        LogglyService.setLogglyUrlString(server.url("/inputs/test-token/tag/Android"));
        DefaultResourceService.setCdnHost(server.host());
        // Grants every permission XappAds lists as required, so the SDK finds them already held
        // under Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(new XappStateManagerImpl().getRequiredPermissions());
    }

    /** A new XappAds pointed at the stand-in, started as an app starts it. */
    XappAds start() {
        return start(null);
    }

    XappAds start(UserData user) {
        XappAds xappAds = new XappAds();
        xappAds.setAdsServerHost(server.url(""));
        xappAds.start(API_KEY, APP_KEY, user, null, context, listener);
        // Waits only for started or failed, so a failed start still returns; callers check
        // listener.has("failed"). Since calls is not cleared here, a second start on the same
        // listener returns after one waitFor pass.
        waitFor(() -> listener.has("started") || listener.has("failed"));
        return xappAds;
    }

    /** An ad with real prompt audio and image on the stand-in; extra fields override. */
    Map<String, Object> ad(String name, Object... fields) {
        Map<String, Object> ad = new HashMap<>();
        ad.put("adId", "id-" + name);
        ad.put("adName", name);
        ad.put("promptUrl", server.url("/media/prompt.wav"));
        ad.put("imageUrl", server.url("/media/image.png"));
        // Fields come as name, value pairs put after the defaults, so a pair can replace one; an
        // odd count throws ArrayIndexOutOfBoundsException and a non-String name throws
        // ClassCastException.
        for (int i = 0; i < fields.length; i += 2) {
            ad.put((String) fields[i], fields[i + 1]);
        }
        return ad;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is 10 s of wall time, while each pass moves the SDK clock by 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idles before checking, so even a condition that already holds moves the clock one
            // step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void stop() {
        server.stop();
    }

    /** Records each callback as a word ("started", "failed" ...) with what it carried. */
    static class Listener implements XappAdsListener {
        /**
         * Written by callbacks and read by the test inside waitFor, hence the copy-on-write list
         * and the volatile fields below.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * Shared by three failure callbacks; the latest failure overwrites any earlier one.
         */
        volatile Error error;
        volatile Advertisement ad;
        volatile AdRequest adRequest;
        volatile AdResult adResult;

        /**
         * True if the word was recorded at any time since calls was last cleared, whatever its
         * position or count.
         */
        boolean has(String call) {
            return calls.contains(call);
        }

        @Override
        public void onXappAdsStarted() {
            calls.add("started");
        }

        @Override
        public void onXappAdsFailed(Error e) {
            error = e;
            calls.add("failed");
        }

        @Override
        public void onXappAdsTerminated() {
            calls.add("terminated");
        }

        @Override
        public void onAdRequestCompleted(Advertisement ad) {
            this.ad = ad;
            calls.add("adCompleted");
        }

        @Override
        public void onAdRequestFailed(AdRequest adRequest, Error e) {
            this.adRequest = adRequest;
            error = e;
            calls.add("adFailed");
        }

        @Override
        public void onAdCompleted(AdResult adResult) {
            this.adResult = adResult;
            calls.add("played");
        }

        @Override
        public void onAdFailed(Error e) {
            error = e;
            calls.add("playFailed");
        }

        @Override
        public void onAdStarted(Advertisement ad) {
            calls.add("playStarted");
        }
    }
}
