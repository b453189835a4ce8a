/*
 * Exercises XappAds.requestAd against ads registered on the test server by name: a successful load
 * that queues the ad with its image and prompt audio, requests that fail with specific error
 * codes, replies with missing or partial actions and phrases that still load, a VAST request made
 * through XappAdsServerAdapter, and an interstitial listener removed before its callbacks run.
 * Each test selects an ad through AdRequest.setAdName, then waits until the listener records
 * adCompleted or adFailed before reading its ad, request or error.
 */
package vallelin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.adserver.AdServerStandIn;
import vallelin.sdk.adserveradapter.XappAdsServerAdapter;
import vallelin.sdk.model.ActionType;
import vallelin.sdk.model.AdLength;
import vallelin.sdk.model.AdType;
import vallelin.sdk.service.AdServiceLocal;

@RunWith(RobolectricTestRunner.class)
public class XappAdsAdRequestTest {
    private SdkTestSupport sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestSupport();
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    /**
     * Every request asks for a fifteen-second ad, which the first test expects to find sent as
     * duration 15.
     */
    private AdRequest request(String adName) {
        AdRequest request = new AdRequest(AdLength.FIFTEEN_SECOND);
        request.setAdName(adName);
        return request;
    }

    @Test
    public void requestAdQueuesAdWithItsAssets() throws Exception {
        sdk.server.putAd("spring", sdk.ad("spring", "moreInfoAlias", "Spring Deals"));
        // The aliases come back lower-cased, and loading the summer ad must leave the spring ad's
        // alias as it was.
        sdk.server.putAd("summer", sdk.ad("summer", "moreInfoAlias", "Summer Deals"));
        XappAds xappAds = sdk.start();
        AdRequest request = request("spring");

        xappAds.requestAd(request);
        SdkTestSupport.waitFor(() -> sdk.listener.has("adCompleted") || sdk.listener.has("adFailed"));

        Advertisement ad = sdk.listener.ad;
        assertNotNull(sdk.listener.calls.toString(), ad);
        // The completed ad heads the queue and holds the very AdRequest instance passed in.
        assertSame(ad, xappAds.queue().first());
        assertSame(request, ad.getAdRequest());
        assertEquals("id-spring", ad.getAdId());
        assertTrue(ad.getAdImage().getData().length > 0);
        assertTrue(ad.getPromptAudio().loaded());
        assertNotNull(ad.getLoadTimeInMillis());
        assertFalse(xappAds.isRequestingAd());
        Map<String, Object> call = AdServerStandIn.json(sdk.server.await("/ad_request", 0).body);
        assertEquals(xappAds.getSessionKey(), call.get("sessionKey"));
        assertEquals(15, call.get("duration"));

        // Clearing the recorded calls makes the next wait stop on the summer ad's callback rather
        // than the earlier one.
        sdk.listener.calls.clear();
        xappAds.requestAd(request("summer"));
        SdkTestSupport.waitFor(() -> sdk.listener.has("adCompleted") || sdk.listener.has("adFailed"));
        assertEquals("summer deals", sdk.listener.ad.getMoreInfoAlias());
        assertEquals("spring deals", ad.getMoreInfoAlias());
    }

    @Test
    public void failedReplyCallAdWithoutPhoneOrMissingAssetFailTheRequest() {
        sdk.server.putAd("call", sdk.ad("call", "actions",
                Collections.singletonList(Collections.singletonMap("actionType", "CALL"))));
        sdk.server.putAd("broken", sdk.ad("broken", "imageUrl", sdk.server.url("/media/missing.png")));
        sdk.server.putAd("mute", sdk.ad("mute", "promptUrl", sdk.server.url("/media/missing.wav")));
        XappAds xappAds = sdk.start();

        String[] names = {"unknown", "call", "broken", "mute"};
        // Paired with names by index: an unregistered name fails with 3005, a CALL action with no
        // phone number with 3008, and an ad whose image or prompt URL points at a missing file
        // with 3009.
        int[] codes = {3005, 3008, 3009, 3009};
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            sdk.listener.calls.clear();
            AdRequest request = request(name);
            xappAds.requestAd(request);
            SdkTestSupport.waitFor(() -> sdk.listener.has("adCompleted") || sdk.listener.has("adFailed"));
            // Each request must produce exactly one callback, adFailed, reported with the same
            // AdRequest instance.
            assertEquals(name, "[adFailed]", sdk.listener.calls.toString());
            assertSame(request, sdk.listener.adRequest);
            assertEquals(name, codes[i], sdk.listener.error.getCode());
            // Waiting until the request is no longer marked in progress keeps the next requestAd
            // from overlapping this one.
            SdkTestSupport.waitFor(() -> !xappAds.isRequestingAd());
        }
        // None of the four failures leaves an ad in the queue.
        assertFalse(xappAds.queue().available());
    }

    @Test
    public void localServiceAnswersARequestWithoutAServer() {
        // The local service is expected to return null for a request.
        assertNull(new AdServiceLocal().requestAd("session-1", request("local")));
    }

    @Test
    public void vastRequestThroughDfpAdapter() throws Exception {
        sdk.server.putAd("unit-7", sdk.ad("vast"));
        XappAdsServerAdapter adapter = new XappAdsServerAdapter();
        // The adapter is pointed at the test server and must report started before requestAd is
        // called.
        adapter.setXappAdsServerHost(sdk.server.url(""));
        adapter.start(SdkTestSupport.API_KEY, SdkTestSupport.APP_KEY, null, null, sdk.context, sdk.listener);
        SdkTestSupport.waitFor(() -> sdk.listener.has("started"));

        // The network id set here is expected back as dfpRequest.networkId in the request body.
        adapter.setNetworkId("net-1");
        adapter.requestAd("unit-7");
        SdkTestSupport.waitFor(() -> sdk.listener.has("adCompleted") || sdk.listener.has("adFailed"));

        assertEquals("id-vast", sdk.listener.ad.getAdId());
        AdServerStandIn.Request vast = sdk.server.await("/ad_request/vast", 0);
        // The adapter's request goes to /ad_request/vast with output=xml_vast2 in its query and
        // dfp set to true in its JSON body.
        assertTrue(vast.query, vast.query.contains("output=xml_vast2"));
        Map<String, Object> call = AdServerStandIn.json(vast.body);
        assertEquals(Boolean.TRUE, call.get("dfp"));
        assertEquals("net-1", ((Map<?, ?>) call.get("dfpRequest")).get("networkId"));
    }

    @Test
    public void replyWithoutActionsOrPhrasesOrWithAPhraseWithoutTextMakesTheAd() {
        // A HashMap is needed for the phrase with a null text, since Map.of rejects null values.
        Map<String, Object> noText = new HashMap<>();
        noText.put("phrase", null);
        String more = sdk.server.url("/media/more.wav");
        sdk.server.putAd("bare", sdk.ad("bare", "actions", null, "phrases", null));
        sdk.server.putAd("more", sdk.ad("more", "moreInfoUrl", more, "moreInfoAlias", "Tell Me", "phrases", null));
        // The odd ad lists a phrase with no text before one whose text matches the alias Tell Me,
        // with keyword tell.
        sdk.server.putAd("odd", sdk.ad("odd", "moreInfoUrl", more, "moreInfoAlias", "Tell Me",
                "phrases", List.of(noText, Map.of("phrase", "Tell Me", "keyword", "tell"))));
        XappAds xappAds = sdk.start();

        for (String name : new String[]{"bare", "more", "odd"}) {
            sdk.listener.calls.clear();
            xappAds.requestAd(request(name));
            SdkTestSupport.waitFor(() -> sdk.listener.has("adCompleted") || sdk.listener.has("adFailed"));
            assertEquals(name, "[adCompleted]", sdk.listener.calls.toString());
        }
        // After the loop the listener holds the odd ad, the last one loaded, which must be an
        // engagement ad whose expansion action carries the keyword tell.
        assertEquals(AdType.ENGAGEMENT, sdk.listener.ad.getAdType());
        assertEquals("tell", sdk.listener.ad.getActionForActionType(ActionType.EXPANSION).getActionType().getKeyword());
    }

    @Test
    public void interstitialListenerRemovedBeforeItsPostedCallbackRunsIsSkipped() throws Exception {
        sdk.server.putAd("spring", sdk.ad("spring"));
        XappAds xappAds = sdk.start();
        SdkTestSupport.Listener interstitial = new SdkTestSupport.Listener();
        xappAds.setInterstitialXapplistener(interstitial);

        xappAds.requestAd(request("spring"));
        // The main looper stays still until the ad is queued and its callbacks are posted.
        for (int i = 0; i < 500 && (!xappAds.queue().available() || xappAds.isRequestingAd()); i++) {
            // Polls up to 500 times at 10 ms, about five seconds.
            Thread.sleep(10);
        }
        // Removal happens after the callbacks are posted but before the looper runs them, so the
        // interstitial listener must record nothing while the main listener still gets
        // adCompleted.
        xappAds.removeInterstitialXappListener();
        SdkTestSupport.waitFor(() -> sdk.listener.has("adCompleted"));
        assertTrue(interstitial.calls.isEmpty());
    }
}
