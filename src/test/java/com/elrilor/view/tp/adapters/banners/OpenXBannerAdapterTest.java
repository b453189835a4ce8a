/*
 * Robolectric tests that load an OpenXBannerAdapter against a local BannerServer and check which
 * listener callbacks arrive, where the banner view goes and what a tap on it does. setUp starts
 * the server and points the static AdBanner.adServer at it, and tearDown clears the field and
 * stops the server. Each test builds the adapter through loadBanner, then waits with awaitEvent.
 * The listener writes into events, loaded and failure, and the assertions read those fields.
 */
package com.elrilor.view.tp.adapters.banners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.elrilor.errors.AdError;
import com.elrilor.errors.UnknownError;
import com.elrilor.view.AdBanner;
import com.elrilor.view.WebViewBase;
import com.elrilor.view.mraid.BannerJSInterface;
import com.elrilor.view.tp.chain.SDK;
import com.elrilor.view.tp.chain.SDKAdEventsListener;
import com.elrilor.view.tp.chain.parser.ChainItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.banner.BannerServer;

@RunWith(RobolectricTestRunner.class)
public class OpenXBannerAdapterTest {
    /**
     * Each callback is stored as "<kind> <sdk>" in call order, so comparing the whole list also
     * catches extra or repeated callbacks.
     */
    private final List<String> events = new ArrayList<>();
    private View loaded;
    private AdError failure;
    private final SDKAdEventsListener listener = new SDKAdEventsListener() {
        @Override
        public void onAdDidLoad(SDK sdk, View adView) {
            events.add("loaded " + sdk);
            loaded = adView;
        }

        @Override
        public void onAdFailedToLoad(SDK sdk, AdError error) {
            events.add("failed " + sdk);
            failure = error;
        }

        @Override
        public void onAdClicked(SDK sdk) {
            events.add("clicked " + sdk);
        }
    };
    private final Context context = RuntimeEnvironment.getApplication();
    private BannerServer server;
    private FrameLayout container;
    private OpenXBannerAdapter adapter;

    @Before
    public void setUp() throws Exception {
        server = BannerServer.start();
        // The field is static, so it must be set before loadBanner for the adapter's request to
        // reach this test's server.
        AdBanner.adServer = server.url();
    }

    @After
    public void tearDown() {
        AdBanner.adServer = null;
        server.stop();
    }

    // README's example.
    private void loadBanner() {
        container = new FrameLayout(context);
        // A placeholder child sits at index 0 before the load, so finding the banner at index 0
        // afterwards shows the adapter puts it ahead of existing children.
        container.addView(new View(context));
        adapter = new OpenXBannerAdapter(context, container, listener);
        adapter.loadAd(new ChainItem());
    }

    private void awaitEvent() throws InterruptedException {
        // The loop stops at the first event or after 10 s, whichever comes first. It does not fail
        // on timeout; the later assertEquals then fails on an empty list. Each pass sleeps 10 ms
        // and runs whatever the load has posted to the main looper.
        for (long end = System.currentTimeMillis() + 10000; events.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void loadsBannerFirstInContainer() throws Exception {
        loadBanner();
        awaitEvent();

        assertEquals(List.of("loaded OpenX"), events);
        // The view given to onAdDidLoad must be the very one the adapter inserted.
        assertSame(container.getChildAt(0), loaded);
        // The loaded view is an AdBanner whose first child is the WebViewBase. Its shadow keeps
        // the last HTML passed to loadDataWithBaseURL.
        WebViewBase webView = (WebViewBase) ((AdBanner) loaded).getChildAt(0);
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        // The HTML is passed as the failure message so a mismatch shows what was loaded.
        assertTrue(html, html.contains("mraid.open('" + server.url() + "/landing?auid=AD_UNIT_ID')"));
    }

    @Test
    public void failedLoadReachesChainAsUnknownError() throws Exception {
        // The server is told to answer with 503. The test expects this to reach onAdFailedToLoad
        // as an UnknownError whose toString is "HTTP 503".
        server.fail(503);
        loadBanner();
        awaitEvent();

        assertEquals(List.of("failed OpenX"), events);
        assertTrue(failure instanceof UnknownError);
        assertEquals("HTTP 503", failure.toString());
    }

    @Test
    public void tapReachesOnAdClickedUntilCleanUp() throws Exception {
        loadBanner();
        awaitEvent();
        // The object the page sees as "mraid" is called directly, as a tap inside the ad would
        // call it.
        BannerJSInterface mraid = (BannerJSInterface) shadowOf((WebViewBase) ((AdBanner) loaded).getChildAt(0))
                .getJavascriptInterface("mraid");
        String landing = server.url() + "/landing?auid=AD_UNIT_ID";

        mraid.open(landing);
        // Idling runs the click callback and the activity start that open posts to the main
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("loaded OpenX", "clicked OpenX"), events);
        // The tap must open the landing URL in a VIEW intent, besides reporting onAdClicked.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(landing, browser.getDataString());

        // After cleanUp the same open call must add no event, so the list stays at its two
        // entries.
        adapter.cleanUp();
        mraid.open(landing);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("loaded OpenX", "clicked OpenX"), events);
    }
}
