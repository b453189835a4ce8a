package com.quavaren.wallaby;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.facebook.Session;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.FacebookLifecycleHelper;
import com.quavaren.wallaby.api.Nielsen;
import com.quavaren.wallaby.api.Quantcast;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.feature.AppSettings;
import com.quavaren.wallaby.feature.DetailDisplayType;
import com.quavaren.wallaby.feature.DisplayType;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.FeatureType;
import com.quavaren.wallaby.util.ShareUtil;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class MainActivity extends FragmentActivity implements FeatureSupportInterface {
    private static final String TAG = MainActivity.class.getSimpleName();

    private FacebookLifecycleHelper _facebookHelper;
    private ShareUtil _shareUtil;
    private Shareable _station;
    private AppSettings _appSettings;
    private Nielsen _nielsen;
    private final List<Api> _apis = new ArrayList<Api>();

    private final Session.StatusCallback _facebookCallback = (session, state, exception) ->
            Log.d(TAG, "Facebook session " + state, exception);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _facebookHelper = new FacebookLifecycleHelper(this, _facebookCallback);
        _facebookHelper.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        JsonObject appSettings = JsonParser.parseReader(new InputStreamReader(
                getResources().openRawResource(R.raw.app_settings), StandardCharsets.UTF_8)).getAsJsonObject();
        final JsonObject station = appSettings.getAsJsonObject("station");
        _station = new Shareable() {
            public String getLink() { return station.get("link").getAsString(); }
            public String getShortMessage() { return station.get("name").getAsString(); }
            public String getFullMessage() { return station.get("description").getAsString(); }
            public String getSubject() { return null; }
        };
        JsonObject twitter = appSettings.getAsJsonObject("twitter");
        _shareUtil = new ShareUtil(this, _facebookHelper, new Twitter(twitter.get("consumer_key").getAsString(),
                twitter.get("consumer_secret").getAsString(), twitter.get("callback_url").getAsString()));

        JsonObject feature = appSettings.getAsJsonObject("app_settings");
        _appSettings = new AppSettings(feature.get("id").getAsInt(), feature.get("name").getAsString(),
                FeatureType.valueOf(feature.get("type").getAsString()), DisplayType.valueOf(feature.get("display_type").getAsString()),
                Feature.getSettingString("image", feature), feature.get("order").getAsInt(),
                DetailDisplayType.valueOf(feature.get("detail_display_type").getAsString()),
                feature.get("favorites_category_id").getAsInt(), feature.getAsJsonObject("settings"));
        JsonObject apis = appSettings.getAsJsonObject("apis");
        _nielsen = new Nielsen(apis.getAsJsonObject("nielsen"));
        _apis.add(_nielsen);
        _apis.add(new Quantcast(apis.getAsJsonObject("quantcast")));

        // The preroll ad and the stream start come here: MediaService.playStream takes Nielsen's
        // _nielsen.getAppInfo(getString(R.string.app_name), <app version>, <is production>) and _nielsen.getMetadata().

        findViewById(R.id.share).setOnClickListener(v -> _shareUtil.shareItem(_station));
        findViewById(R.id.settings).setOnClickListener(v -> _appSettings.onSelected(this, this));
    }

    @Override
    public void showFeatureFragment(Feature feature, Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.feature_container, fragment)
                .addToBackStack(null).commit();
    }

    @Override
    public boolean hasPushMessaging() {
        // The app has no push messaging service.
        return false;
    }

    @Override
    public Api getApiOfType(Api.ApiType type) {
        for (Api api : _apis) {
            if (api.getType() == type) {
                return api;
            }
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        _facebookHelper.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        _facebookHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        _facebookHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        _facebookHelper.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        _facebookHelper.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        _facebookHelper.onDestroy();
        super.onDestroy();
    }
}
