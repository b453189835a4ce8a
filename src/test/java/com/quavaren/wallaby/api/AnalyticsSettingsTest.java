/*
 * Starts the main activity under Robolectric with autostart switched off. It then checks the
 * Nielsen and Quantcast helpers the activity builds against the app's shipped settings, and checks
 * that no Google Analytics helper exists. The preference is committed before the activity is
 * built, so setup sees it.
 */
package com.quavaren.wallaby.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quavaren.wallaby.FacebookTestSupport;
import com.quavaren.wallaby.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsSettingsTest {

    @Test
    public void nielsenAndQuantcastFromShippedSettings() throws ReflectiveOperationException {
        FacebookTestSupport.reset();
        // No ad session or station here: they start with the autostart setting, on by default.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("autostart", false).commit();
        // setup() takes the activity through create, start and resume, so its analytics helpers
        // exist before any assertion runs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Nielsen nielsen = (Nielsen) activity.getApiOfType(Api.ApiType.NIELSEN);
        // The boolean chooses the configuration: true yields the app id with sfcode "us", false
        // the test app id with sfcode "cert". Name and version pass through as given.
        assertEquals("{\"appName\":\"Wallaby\",\"appId\":\"wallaby-nielsen-app\",\"appVersion\":\"1.0\",\"sfcode\":\"us\"}",
                nielsen.getAppInfo("Wallaby", "1.0", true));
        assertEquals("{\"appName\":\"Wallaby\",\"appId\":\"wallaby-nielsen-test-app\",\"appVersion\":\"1.0\",\"sfcode\":\"cert\"}",
                nielsen.getAppInfo("Wallaby", "1.0", false));
        assertEquals("{\"dataSrc\":\"cms\",\"type\":\"radio\",\"assetid\":\"wallaby-radio\",\"stationType\":\"1\",\"provider\":\"Wallaby\"}",
                nielsen.getMetadata());

        Quantcast quantcast = (Quantcast) activity.getApiOfType(Api.ApiType.QUANTCAST);
        assertEquals("wallaby-quantcast-key", quantcast.getKey());
        assertEquals(Arrays.asList("radio", "wallaby", "music"), quantcast.getStaticLabels());
        assertTrue(quantcast.isStreamingLabelEnabled());
        // getApiOfType answers null for a type the shipped settings leave out.
        assertEquals(null, activity.getApiOfType(Api.ApiType.GOOGLE_ANALYTICS));
    }
}
