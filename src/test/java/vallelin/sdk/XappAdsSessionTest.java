package vallelin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import stubs.adserver.AdServerStandIn;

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

        if (sdk.listener.error != null) { System.out.println("ERR " + sdk.listener.error.getCode() + " " + sdk.listener.error.getFailureReason()); if (sdk.listener.error.getThrowable() != null) sdk.listener.error.getThrowable().printStackTrace(System.out); }
        assertEquals(sdk.listener.calls.toString(), "started", sdk.listener.calls.get(0));
        Map<String, Object> init = AdServerStandIn.json(sdk.server.await("/initialize", 0).body);
        assertEquals(SdkTestSupport.API_KEY, init.get("apiKey"));
        assertEquals(SdkTestSupport.APP_KEY, init.get("applicationKey"));
        assertNotNull(xappAds.getSessionKey());
        assertTrue(xappAds.getDefaultResourceService().getBusyAudio().loaded());
        assertNotNull(xappAds.getDefaultResourceService().getCloseImg());
    }
}
