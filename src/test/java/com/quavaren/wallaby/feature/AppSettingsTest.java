/*
 * Opens the settings screen of the main activity and checks which settings AppSettings lists and
 * how a toggle is broadcast. The shipped configuration is read through the list the fragment
 * shows. A hand-built AppSettings with every JSON key on, plus a stub support object, shows how
 * push support and configured APIs add entries. Receivers registered for one setting, or for all
 * settings with a null type, record the broadcasts a row click sends.
 */
package com.quavaren.wallaby.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.AppSettingsFragment;
import com.quavaren.wallaby.FacebookTestSupport;
import com.quavaren.wallaby.MainActivity;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.feature.AppSettings.SettingType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    /**
     * The activity and the settings list are built fresh for each test by openSettings.
     */
    private MainActivity _activity;
    private ListView _list;

    @Before
    public void openSettings() throws ReflectiveOperationException {
        FacebookTestSupport.reset();
        // No ad session or station here: they start with the autostart setting, on by default.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("autostart", false).commit();
        _activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        _activity.findViewById(R.id.settings).performClick();
        // Lets the fragment transaction started by the click commit, so the fragment can be found
        // in the feature container.
        shadowOf(Looper.getMainLooper()).idle();
        AppSettingsFragment fragment = (AppSettingsFragment) _activity.getSupportFragmentManager().findFragmentById(R.id.feature_container);
        _list = fragment.getListView();
    }

    /**
     * Copies the adapter's items in display order so the whole list can be compared in one
     * assertion.
     */
    private List<Object> shown() {
        List<Object> items = new ArrayList<Object>();
        for (int i = 0; i < _list.getAdapter().getCount(); i++) {
            items.add(_list.getAdapter().getItem(i));
        }
        return items;
    }

    @Test
    public void settingsListFromJsonInOrderWithApiOptOuts() {
        // With the shipped settings only five rows show. The Quantcast and Nielsen opt-outs appear
        // because the activity has those APIs.
        assertEquals(Arrays.asList(SettingType.AUTOSTART, SettingType.REMEMBER_LAST_STREAM, SettingType.AUTOPLAY_AUDIO,
                SettingType.QUANTCAST_PRIVACY, SettingType.NIELSEN_OPT_OUT), shown());

        JsonObject all = new JsonObject();
        // The keys go in an order different from the expected result, so the list order comes from
        // getSettingsList, not from the JSON.
        for (String key : new String[]{"weather", "autostart", "remember_last", "autoplay_audio", "autoplay_video", "playback_quality"}) {
            all.addProperty(key, true);
        }
        AppSettings settings = new AppSettings(2, "Settings", FeatureType.APP_SETTINGS, DisplayType.LIST, null, 0,
                DetailDisplayType.INTERNAL, 0, all);
        FeatureSupportInterface pushAndGoogle = new FeatureSupportInterface() {
            public void showFeatureFragment(Feature feature, Fragment fragment) {
            }

            public boolean hasPushMessaging() {
                return true;
            }

            public Api getApiOfType(Api.ApiType type) {
                return type == Api.ApiType.GOOGLE_ANALYTICS ? new Api(type, null) {} : null;
            }
        };
        // Push notifications lead because hasPushMessaging is true. Google privacy is the only
        // opt-out because the stub returns an API just for GOOGLE_ANALYTICS.
        List<SettingType> expected = Arrays.asList(SettingType.PUSH_NOTIFICATIONS, SettingType.WEATHER, SettingType.AUTOSTART,
                SettingType.REMEMBER_LAST_STREAM, SettingType.AUTOPLAY_AUDIO, SettingType.AUTOPLAY_VIDEO,
                SettingType.PLAYBACK_QUALITY, SettingType.GOOGLE_PRIVACY);
        assertEquals(expected, settings.getSettingsList(pushAndGoogle));
        // A second call must give the same list, so repeated calls add no duplicate rows.
        assertEquals(expected, settings.getSettingsList(pushAndGoogle));
    }

    /**
     * Keeps every intent it receives, in delivery order, for the assertions.
     */
    private static class Recorder extends BroadcastReceiver {
        final List<Intent> received = new ArrayList<Intent>();

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    }

    @Test
    public void toggleReachesReceiversOfThatSettingWithItsValue() {
        Recorder autostart = new Recorder();
        Recorder every = new Recorder();
        Recorder weather = new Recorder();
        AppSettings.registerSettingChangeReceiverForSetting(_activity, SettingType.AUTOSTART, autostart);
        // A null setting type subscribes to changes of every setting.
        AppSettings.registerSettingChangeReceiverForSetting(_activity, null, every);
        AppSettings.registerSettingChangeReceiverForSetting(_activity, SettingType.WEATHER, weather);

        // Row 0 is AUTOSTART. openSettings stored it as false, so this first click turns it on.
        _list.performItemClick(_list.getAdapter().getView(0, null, _list), 0, 0);
        // Runs the main looper so the change broadcasts are delivered before the receivers are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, autostart.received.size());
        Intent change = autostart.received.get(0);
        assertEquals(Boolean.TRUE, AppSettings.getBooleanBroadcastValueForSetting(SettingType.AUTOSTART, change));
        assertEquals(SettingType.AUTOSTART, AppSettings.getSettingTypeFromBroadcast(every.received.get(0)));
        assertTrue(weather.received.isEmpty());

        // The same row turns autostart back off, and the all-settings receiver gets it as the
        // string "off".
        _list.performItemClick(_list.getAdapter().getView(0, null, _list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("off", AppSettings.getStringValueFromBroadcast(every.received.get(1)));
        assertEquals(Boolean.FALSE, AppSettings.getBooleanBroadcastValueForSetting(SettingType.AUTOSTART, autostart.received.get(1)));
    }
}
