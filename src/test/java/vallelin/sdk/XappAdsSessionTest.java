package vallelin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.util.Map;

import stubs.adserver.AdServerStandIn;
import vallelin.sdk.model.AdLength;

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
        XappAds xappAds = sdk.start();

        assertEquals("[started]", sdk.listener.calls.toString());
        Map<String, Object> init = AdServerStandIn.json(sdk.server.await("/initialize", 0).body);
        assertEquals(SdkTestSupport.API_KEY, init.get("apiKey"));
        assertEquals(SdkTestSupport.APP_KEY, init.get("applicationKey"));
        assertEquals("3.8.6", init.get("pluginVersion"));
        assertNotNull(xappAds.getSessionKey());
        assertTrue(xappAds.getDefaultResourceService().getBusyAudio().loaded());
        assertNotNull(xappAds.getDefaultResourceService().getCloseImg());
    }

    @Test
    public void startFailsOnBadKeyServerOutageMissingKeyOrMissingListener() {
        XappAds xappAds = new XappAds();
        xappAds.setAdsServerHost(sdk.server.url(""));
        xappAds.start("bad-key", SdkTestSupport.APP_KEY, null, null, sdk.context, sdk.listener);
        SdkTestSupport.waitFor(() -> sdk.listener.has("failed") && sdk.listener.has("terminated"));

        sdk.listener.calls.clear();
        sdk.server.failNext("/initialize", 1);
        new XappAds().start(SdkTestSupport.API_KEY, SdkTestSupport.APP_KEY, null, null, sdk.context, sdk.listener);
        SdkTestSupport.waitFor(() -> sdk.listener.has("failed") && sdk.listener.has("terminated"));

        sdk.listener.calls.clear();
        new XappAds().start(SdkTestSupport.API_KEY, null, null, null, sdk.context, sdk.listener);
        SdkTestSupport.waitFor(() -> sdk.listener.has("failed") && sdk.listener.has("terminated"));
        assertEquals(3004, sdk.listener.error.getCode());

        sdk.listener.calls.clear();
        xappAds = new XappAds();
        xappAds.registerListener(sdk.listener);
        xappAds.start(SdkTestSupport.API_KEY, SdkTestSupport.APP_KEY, null, null, sdk.context, null);
        SdkTestSupport.waitFor(() -> sdk.listener.has("failed") && sdk.listener.has("terminated"));
        assertEquals(2, sdk.server.requests("/initialize").size());
        assertEquals(0, sdk.server.requests("/terminate").size());
    }

    @Test
    public void terminateEndsSessionOnServerOnce() throws Exception {
        XappAds xappAds = sdk.start();
        String sessionKey = xappAds.getSessionKey();

        xappAds.terminate();
        SdkTestSupport.waitFor(() -> sdk.listener.has("terminated"));
        Thread.sleep(200);
        SdkTestSupport.waitFor(() -> true);

        assertEquals("[started, terminated]", sdk.listener.calls.toString());
        assertEquals(sessionKey, AdServerStandIn.json(sdk.server.await("/terminate", 0).body).get("sessionKey"));
    }

    @Test
    public void errorIsPostedToRemoteLog() throws Exception {
        XappAds xappAds = sdk.start();
        xappAds.setAndroidAdId("ad-id-7");
        AdRequest request = new AdRequest(AdLength.TEN_SECOND);
        request.setAdName("none");
        xappAds.requestAd(request);

        AdServerStandIn.Request entry = null;
        for (int i = 0; i < 100 && entry == null; i++) {
            for (AdServerStandIn.Request r : sdk.server.requests("/inputs/test-token/tag/Android,")) {
                if (r.body.contains("ErrorCode=3005")) {
                    entry = r;
                }
            }
            Thread.sleep(50);
        }
        assertNotNull(entry);
        String form = URLDecoder.decode(entry.body, "UTF-8");
        assertTrue(form, form.contains("Message=Ad Request Failed: No ad matches the request"));
        assertTrue(form, form.contains("sessionKey=" + xappAds.getSessionKey()));
        assertTrue(form, form.contains("appKey=" + SdkTestSupport.APP_KEY));
        assertTrue(form, form.contains("deviceID=ad-id-7"));
    }

    @Test
    public void savedServerHostsServeTheNextInstance() throws Exception {
        XappAds first = sdk.start();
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
