/*
 * Covers the session lifecycle of XappAds against the test server: start posts /initialize with
 * the keys and user data and loads the default busy audio and close image, start fails and
 * terminates on several bad inputs, terminate ends the session once, errors go to the remote log,
 * a log entry that could not be sent is posted when connectivity returns, and server hosts saved
 * by one instance serve the next. Each test records callbacks in sdk.listener and checks the
 * requests the server has captured, and tearDown stops the SDK.
 */
package vallelin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.Map;

import stubs.adserver.AdServerStandIn;
import vallelin.sdk.model.AdLength;
import vallelin.sdk.model.UserData;
import vallelin.sdk.service.LogglyService;

@RunWith(RobolectricTestRunner.class)
public class XappAdsSessionTest {
    private SdkTestSupport sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestSupport();
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    @Test
    public void startOpensSessionAndLoadsDefaults() throws Exception {
        UserData user = new UserData();
        user.setFirstName("Ada");
        user.setEmail("ada@example.com");
        user.setZipCode("02139");
        user.addKeyword("jazz");
        user.addKeyword("news");
        // The two keywords must reach the server joined by a comma in the order they were added,
        // as jazz,news.
        XappAds xappAds = sdk.start(user);

        assertEquals("[started]", sdk.listener.calls.toString());
        Map<String, Object> init = AdServerStandIn.json(sdk.server.await("/initialize", 0).body);
        assertEquals(SdkTestSupport.API_KEY, init.get("apiKey"));
        assertEquals(SdkTestSupport.APP_KEY, init.get("applicationKey"));
        assertEquals("3.8.6", init.get("pluginVersion"));
        Map<?, ?> sent = (Map<?, ?>) init.get("user");
        assertEquals("Ada", sent.get("firstName"));
        assertEquals("ada@example.com", sent.get("email"));
        assertEquals("02139", sent.get("zipCode"));
        assertEquals("jazz,news", sent.get("keywords"));
        assertNotNull(xappAds.getSessionKey());
        assertTrue(xappAds.getDefaultResourceService().getBusyAudio().loaded());
        assertNotNull(xappAds.getDefaultResourceService().getCloseImg());
    }

    @Test
    public void startFailsOnBadKeyServerOutageMissingKeyOrMissingListener() throws Exception {
        XappAds xappAds = new XappAds();
        // Only this first instance sets the host, yet later instances in this test reach the same
        // server, as the /initialize count below shows.
        xappAds.setAdsServerHost(sdk.server.url(""));
        xappAds.start("bad-key", SdkTestSupport.APP_KEY, null, null, sdk.context, sdk.listener);
        SdkTestSupport.waitFor(() -> sdk.listener.has("failed") && sdk.listener.has("terminated"));
        assertEquals(3001, sdk.listener.error.getCode());
        assertTrue(sdk.listener.error.getMessage(), sdk.listener.error.getMessage().contains("401 Invalid api key"));
        // A rejected api key stops start before any /audio default is fetched.
        assertTrue(sdk.server.requests("/audio").isEmpty());

        sdk.listener.calls.clear();
        // Rejecting the one /initialize call must also end in failed and terminated.
        sdk.server.failNext("/initialize", 1);
        new XappAds().start(SdkTestSupport.API_KEY, SdkTestSupport.APP_KEY, null, null, sdk.context, sdk.listener);
        SdkTestSupport.waitFor(() -> sdk.listener.has("failed") && sdk.listener.has("terminated"));

        sdk.listener.calls.clear();
        // A null application key fails with 3004 without reaching the server.
        new XappAds().start(SdkTestSupport.API_KEY, null, null, null, sdk.context, sdk.listener);
        SdkTestSupport.waitFor(() -> sdk.listener.has("failed") && sdk.listener.has("terminated"));
        assertEquals(3004, sdk.listener.error.getCode());

        sdk.listener.calls.clear();
        xappAds = new XappAds();
        xappAds.registerListener(sdk.listener);
        // The listener argument is null, yet the failure reaches the listener registered
        // beforehand, and its text must not contain StackTraceElement.
        xappAds.start(SdkTestSupport.API_KEY, SdkTestSupport.APP_KEY, null, null, sdk.context, null);
        SdkTestSupport.waitFor(() -> sdk.listener.has("failed") && sdk.listener.has("terminated"));
        assertFalse(sdk.listener.error.toString(), sdk.listener.error.toString().contains("StackTraceElement"));
        // Only the bad-key call and the rejected call reached /initialize, and no failure so far
        // sent /terminate.
        assertEquals(2, sdk.server.requests("/initialize").size());
        assertEquals(0, sdk.server.requests("/terminate").size());

        sdk.listener.calls.clear();
        // The close image is fetched after a session is open, so here terminated precedes failed,
        // the code is 3009, and one /terminate carries a session key.
        sdk.server.failNext("/images/xappads_close.png", 1);
        sdk.start();
        SdkTestSupport.waitFor(() -> sdk.listener.has("failed") && sdk.listener.has("terminated"));
        assertEquals("[terminated, failed]", sdk.listener.calls.toString());
        assertEquals(3009, sdk.listener.error.getCode());
        assertEquals(1, sdk.server.requests("/terminate").size());
        assertNotNull(AdServerStandIn.json(sdk.server.requests("/terminate").get(0).body).get("sessionKey"));
    }

    @Test
    public void terminateEndsSessionOnServerOnce() throws Exception {
        XappAds xappAds = sdk.start();
        String sessionKey = xappAds.getSessionKey();

        xappAds.terminate();
        SdkTestSupport.waitFor(() -> sdk.listener.has("terminated"));
        // The pause and further wait give a second terminated callback time to appear, so the
        // exact call list proves there is only one.
        Thread.sleep(200);
        SdkTestSupport.waitFor(() -> true);

        assertEquals("[started, terminated]", sdk.listener.calls.toString());
        assertEquals(sessionKey, AdServerStandIn.json(sdk.server.await("/terminate", 0).body).get("sessionKey"));
    }

    @Test
    public void errorIsPostedToRemoteLog() throws Exception {
        XappAds xappAds = sdk.start();
        xappAds.setAndroidAdId("ad-id-7");
        // While remote logging is disabled the 3011 entry must never be posted, which the loop
        // over /inputs/ checks at the end.
        LogglyService.setRemoteLoggingEnabled(false);
        xappAds.getLogglyService().logE("Off", "1", 3011, "not sent");
        LogglyService.setRemoteLoggingEnabled(true);
        AdRequest request = new AdRequest(AdLength.TEN_SECOND);
        request.setAdName("none");
        // No ad named none is served, so the request fails with 3005, which reaches the remote log
        // at DEBUG level with the message, session key, app key and device id.
        xappAds.requestAd(request);
        SdkTestSupport.waitFor(() -> sdk.listener.has("adFailed"));
        xappAds.getLogglyService().logE("Tag", "2", 3010, "second error");

        String form = logEntry(3005, "DEBUG");
        assertTrue(form, form.contains("Message=Ad Request Failed: No ad matches the request"));
        assertTrue(form, form.contains("sessionKey=" + xappAds.getSessionKey()));
        assertTrue(form, form.contains("appKey=" + SdkTestSupport.APP_KEY));
        assertTrue(form, form.contains("deviceID=ad-id-7"));
        form = logEntry(3010, "ERROR");
        assertTrue(form, form.contains("Message=second error"));
        for (AdServerStandIn.Request r : sdk.server.requests("/inputs/")) {
            assertFalse(r.body, r.body.contains("ErrorCode=3011"));
        }
    }

    @Test
    public void logThatFailedOfflineIsPostedOnceWhenTheNetworkReturns() throws Exception {
        XappAds xappAds = sdk.start();
        // Binding port 0 and closing the socket gives a local port with nothing listening, so the
        // first post of this entry fails to connect.
        ServerSocket gone = new ServerSocket(0);
        gone.close();
        LogglyService.setLogglyUrlString("http://127.0.0.1:" + gone.getLocalPort() + "/inputs/test-token/tag/Android");
        xappAds.getLogglyService().logE("Offline", "3", 3012, "sent when back");
        Intent online = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Waiting until a receiver for CONNECTIVITY_ACTION is registered ensures the broadcast
        // below has something to reach.
        SdkTestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(online));

        // The URL is pointed back at the test server before the broadcast so the retried post
        // lands where it is recorded.
        LogglyService.setLogglyUrlString(sdk.server.url("/inputs/test-token/tag/Android"));
        sdk.context.sendBroadcast(online);
        SdkTestSupport.waitFor(() -> !sdk.server.requests("/inputs/").isEmpty());
        // The pause would let a duplicate post arrive, so a count of one shows the entry is sent
        // once.
        Thread.sleep(500);
        assertTrue(logEntry(3012, "ERROR").contains("Message=sent when back"));
        assertEquals(1, sdk.server.requests("/inputs/").size());
    }

    /** The decoded form of the one remote-log POST with this error code, which must carry only its own entry and level. */
    private String logEntry(int code, String level) throws Exception {
        AdServerStandIn.Request entry = null;
        // Polls up to 100 times at 50 ms, about five seconds, keeping the last matching request
        // found in a pass.
        for (int i = 0; i < 100 && entry == null; i++) {
            // The path prefix ends in a comma because the level follows it, as in Android,ERROR.
            for (AdServerStandIn.Request r : sdk.server.requests("/inputs/test-token/tag/Android,")) {
                if (r.body.contains("ErrorCode=" + code)) {
                    entry = r;
                }
            }
            Thread.sleep(50);
        }
        assertNotNull(entry);
        // The body is a URL-encoded form, decoded here before the field checks.
        String form = URLDecoder.decode(entry.body, "UTF-8");
        assertEquals(entry.path, "/inputs/test-token/tag/Android," + level, entry.path);
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts
        // occurrences: one ErrorCode= gives two pieces.
        assertEquals(form, 1, form.split("ErrorCode=", -1).length - 1);
        assertEquals(form, 1, form.split("Log_Level=", -1).length - 1);
        assertTrue(form, form.contains("Log_Level=" + level));
        return form;
    }

    @Test
    public void savedServerHostsServeTheNextInstance() throws Exception {
        XappAds first = sdk.start();
        // The voice server set on the first instance is expected from the second instance's state
        // manager, together with the ads host, though the second instance sets neither.
        first.setXvrServer("http://127.0.0.1:9/voice");
        first.terminate();
        SdkTestSupport.waitFor(() -> sdk.listener.has("terminated"));

        sdk.listener.calls.clear();
        XappAds second = new XappAds();
        second.start(SdkTestSupport.API_KEY, SdkTestSupport.APP_KEY, null, null, sdk.context, sdk.listener);
        SdkTestSupport.waitFor(() -> sdk.listener.has("started"));

        assertEquals(2, sdk.server.requests("/initialize").size());
        assertEquals(sdk.server.url(""), second.getXappStateManager().getAdsServerHost());
        assertEquals("http://127.0.0.1:9/voice", second.getXappStateManager().getXvrServer());
    }
}
