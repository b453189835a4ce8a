/*
 * Checks what follows once a loaded ad is played audio-only: the tracking pixel request, and the
 * ad_response report, both when the server rejects the first attempt and when the device starts
 * offline. setUp serves one ad named brand, starts the SDK, requests that ad and waits for
 * adCompleted, so every test begins with the loaded ad in sdk.listener.ad. play() then plays it
 * and requires a played callback. Each test then polls the requests the server has recorded, and
 * tearDown stops the SDK.
 */
package vallelin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.Map;

import stubs.adserver.AdServerStandIn;
import vallelin.sdk.model.AdLength;

/** An ad requested from the stand-in and played audio-only to its end. */
@RunWith(RobolectricTestRunner.class)
public class XappAdsAdOutcomeTest {
    private SdkTestSupport sdk;
    private XappAds xappAds;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestSupport();
        // Every media source reports a 250 ms duration and no preparation delay, so audio-only
        // playback reaches its end quickly.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
        // The pixel URL carries the [timestamp] placeholder, which the pixel test expects to come
        // back as digits in ord.
        sdk.server.putAd("brand", sdk.ad("brand", "pixelTrackingUrl", sdk.server.url("/pixel/Fall-Campaign?ord=[timestamp]&Cid=A7")));
        xappAds = sdk.start();
        AdRequest request = new AdRequest(AdLength.TEN_SECOND);
        request.setAdName("brand");
        xappAds.requestAd(request);
        SdkTestSupport.waitFor(() -> sdk.listener.has("adCompleted"));
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    private void play() {
        xappAds.playAsAudioOnly(sdk.listener.ad);
        // Waiting on either outcome ends the wait as soon as playback fails, and the assertion
        // message then shows every recorded callback.
        SdkTestSupport.waitFor(() -> sdk.listener.has("played") || sdk.listener.has("playFailed"));
        assertTrue(sdk.listener.calls.toString(), sdk.listener.has("played"));
    }

    @Test
    public void trackingPixelFiresWhenAudioStarts() throws Exception {
        play();

        AdServerStandIn.Request pixel = sdk.server.await("/pixel", 5000);
        assertNotNull(pixel);
        assertEquals("/pixel/Fall-Campaign", pixel.path);
        assertTrue(pixel.query, pixel.query.matches("ord=\\d+&Cid=A7"));
    }

    @Test
    public void adResponseIsRetriedUntilTheServerTakesIt() throws Exception {
        sdk.server.failNext("/ad_response", 1);
        play();

        // The rejected first attempt is still recorded, so two requests mean one retry, and the
        // body checked is the second one's.
        SdkTestSupport.waitFor(() -> sdk.server.requests("/ad_response").size() == 2);
        List<AdServerStandIn.Request> responses = sdk.server.requests("/ad_response");
        Map<String, Object> response = AdServerStandIn.json(responses.get(1).body);
        assertEquals("id-brand", response.get("adId"));
        assertEquals(sdk.listener.ad.getRequestKey(), response.get("requestKey"));
        assertEquals(xappAds.getSessionKey(), response.get("sessionKey"));
        assertEquals(Boolean.TRUE, response.get("success"));
        assertEquals(Boolean.FALSE, response.get("canceled"));
    }

    @Test
    public void adResponseWaitsForConnectivityWhenOffline() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) sdk.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        sdk.server.failNext("/ad_response", 1);
        // A null active network makes the device look offline; the original NetworkInfo is kept so
        // it can be restored later.
        shadowOf(cm).setActiveNetworkInfo(null);
        play();
        SdkTestSupport.waitFor(() -> sdk.server.requests("/ad_response").size() == 1);
        // The pause and the further wait give any retry time to run, so a count of one shows the
        // report is held while offline.
        Thread.sleep(300);
        SdkTestSupport.waitFor(() -> true);
        assertEquals(1, sdk.server.requests("/ad_response").size());

        shadowOf(cm).setActiveNetworkInfo(network);
        // Restoring the network and broadcasting CONNECTIVITY_ACTION is what releases the held
        // report here.
        sdk.context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        SdkTestSupport.waitFor(() -> sdk.server.requests("/ad_response").size() == 2);
        Map<String, Object> response = AdServerStandIn.json(sdk.server.requests("/ad_response").get(1).body);
        assertEquals("id-brand", response.get("adId"));
        assertEquals(Boolean.TRUE, response.get("success"));
    }
}
