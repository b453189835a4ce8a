/*
 * Hosts the app's single screen. onCreate reads the raw app_settings JSON, where a value may be
 * overridden by a same-named string in the "app_settings" preferences, and builds from it the
 * station share target, the share helper, the AppSettings feature, the analytics APIs and the cast
 * manager. On a fresh start with autostart on, an ad session starts and requests a preroll ad,
 * which is shown in a dialog; the station stream starts through MediaService when the dialog
 * closes, or directly when the session or the ad request fails. Fragments can take the back key
 * through a stack of interceptors, and the lifecycle calls of the Facebook session are forwarded
 * to _facebookHelper.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.facebook.Session;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavaren.media.MediaService;
import com.quavaren.media.cast.QuavarenCastManager;
import com.quavaren.media.volley.AlbumArtLinkRequest;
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
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import vallelin.sdk.AdRequest;
import vallelin.sdk.AdView;
import vallelin.sdk.Advertisement;
import vallelin.sdk.XappAds;
import vallelin.sdk.XappAdsListener;
import vallelin.sdk.model.AdResult;
import vallelin.sdk.model.Error;
import vallelin.sdk.service.DefaultResourceService;
import vallelin.sdk.service.LogglyService;

@SuppressWarnings("deprecation")
public class MainActivity extends FragmentActivity implements FeatureSupportInterface, BackButtonInterceptorInterface,
        XappAdsListener, PrerollDialogFragment.PrerollDialogListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    private FacebookLifecycleHelper _facebookHelper;
    private ShareUtil _shareUtil;
    private Shareable _station;
    private AppSettings _appSettings;
    private Nielsen _nielsen;
    /**
     * Searched by type in getApiOfType, where the first API of a type wins.
     */
    private final List<Api> _apis = new ArrayList<Api>();
    /**
     * Used as a stack: the interceptor added last takes the back key first.
     */
    private final Deque<OnBackButtonInterceptedInterface> _backButtonInterceptors = new ArrayDeque<OnBackButtonInterceptedInterface>();
    private SharedPreferences _preferences;
    private JsonObject _stationSettings;
    private JsonObject _xappSettings;
    private XappAds _xappAds;
    /**
     * Ad from the last request, held until showPreroll can show it in a dialog.
     */
    private Advertisement _prerollAd;
    /**
     * Set when the preroll dialog is shown or restored; while it is non-null, showPreroll does not
     * open a second one.
     */
    private PrerollXappDialogFragment _prerollDialog;

    private final Session.StatusCallback _facebookCallback = (session, state, exception) ->
            Log.d(TAG, "Facebook session " + state, exception);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _facebookHelper = new FacebookLifecycleHelper(this, _facebookCallback);
        _facebookHelper.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Every group and key read below with get(...) must be present in this file, since a
        // missing key gives null and the following getAsString or getAsInt fails.
        JsonObject appSettings = JsonParser.parseReader(new InputStreamReader(
                getResources().openRawResource(R.raw.app_settings), StandardCharsets.UTF_8)).getAsJsonObject();
        final JsonObject station = appSettings.getAsJsonObject("station");
        _preferences = getSharedPreferences("app_settings", MODE_PRIVATE);
        _stationSettings = station;
        _xappSettings = appSettings.getAsJsonObject("xapp_ads");
        // Reads the station JSON on each call, not once at creation.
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

        // The cast manager must exist before MediaService is first created.
        JsonObject cast = appSettings.getAsJsonObject("cast");
        QuavarenCastManager.initialize(getApplicationContext(), setting(cast, "app_id"), MainActivity.class,
                setting(cast, "data_namespace"));
        // Must be set before any AlbumArtLinkRequest is built, because the constructor builds its
        // URL from this value.
        AlbumArtLinkRequest.setLookupUrl(setting(station, "art_lookup_url"));
        DefaultResourceService.setCdnHost(setting(_xappSettings, "cdn_host"));
        LogglyService.setLogglyUrlString(setting(_xappSettings, "loggly_url"));

        // Autostart: the preroll ad, then the station.
        if (savedInstanceState == null && _preferences.getBoolean("autostart", true)) {
            // The session reports back through the XappAdsListener methods below, with this
            // activity as listener; onXappAdsStarted then requests the ad.
            _xappAds = new XappAds();
            _xappAds.setAdsServerHost(setting(_xappSettings, "ads_server_host"));
            _xappAds.setXvrServer(setting(_xappSettings, "xvr_server"));
            _xappAds.start(setting(_xappSettings, "api_key"), setting(_xappSettings, "app_key"), null, null,
                    getApplicationContext(), this);
        }

        // A preroll dialog restored after a turn of the phone has no ad (the old activity ended it): it closes once
        // laid out (onXappAdViewReady) and the station starts.
        _prerollDialog = (PrerollXappDialogFragment) getSupportFragmentManager().findFragmentByTag("preroll");
        if (_prerollDialog != null) {
            _prerollDialog.setListener(this);
        }
        // A settings screen restored after the process ended gets its settings from here.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.feature_container);
        if (shown instanceof AppSettingsFragment) {
            ((AppSettingsFragment) shown).setAppSettings(_appSettings);
        }

        // Share sends the station's link and messages; settings opens the AppSettings feature.
        findViewById(R.id.share).setOnClickListener(v -> _shareUtil.shareItem(_station));
        findViewById(R.id.settings).setOnClickListener(v -> _appSettings.onSelected(this, this));
    }

    /**
     * A value of the app's settings: the app_settings preference of that name, else the JSON's.
     */
    private String setting(JsonObject group, String name) {
        // Only a missing preference falls back to the JSON value, and the JSON key must exist
        // whether or not the preference does.
        return _preferences.getString(name, group.get(name).getAsString());
    }

    /**
     * Gives MediaService the stream URL, the station name, the Nielsen app info and metadata, and
     * the ADTS URL, each URL resolved through setting.
     */
    private void startStation() {
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so this only turns the checked exception
            // into an unchecked one.
            throw new IllegalStateException(e);
        }
        // A build without FLAG_DEBUGGABLE counts as production.
        boolean isProduction = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
        new MediaService.PlayStreamCommandBuilder(this, Uri.parse(setting(_stationSettings, "stream_url")),
                _stationSettings.get("name").getAsString())
                .setNeilsenInfo(_nielsen.getAppInfo(getString(R.string.app_name), version, isProduction), _nielsen.getMetadata())
                .setAdtsStream(setting(_stationSettings, "adts_url"))
                .execute();
    }

    @Override
    public void onXappAdsStarted() {
        // Left before the session started: onDestroy ended it. After a turn of the phone the new
        // activity has no session, so the station starts here.
        if (isDestroyed()) {
            if (!isFinishing()) {
                startStation();
            }
            return;
        }
        // Asks for the newest ad; the result arrives in onAdRequestCompleted or onAdRequestFailed.
        AdRequest request = new AdRequest();
        request.setLatestAd(true);
        _xappAds.requestAd(request);
    }

    @Override
    public void onXappAdsFailed(Error errorMessage) {
        Log.e(TAG, "Ad session failed to start", errorMessage);
        // No station is started when the activity is finishing, for example after Back.
        if (!isFinishing()) {
            startStation();
        }
    }

    @Override
    public void onXappAdsTerminated() {
        // Cleared so that onXappAdViewReady and onPrerollDialogClosed no longer use the ended
        // session.
        _xappAds = null;
    }

    @Override
    public void onAdRequestCompleted(Advertisement ad) {
        _prerollAd = ad;
        // Destroyed but not finishing means the activity was recreated; this instance cannot show
        // the ad, so the station starts here.
        if (isDestroyed() && !isFinishing()) {
            startStation();
        }
        // Keeps the ad even when it cannot be shown now; onResume calls showPreroll again.
        showPreroll();
    }

    /**
     * An ad that comes while the activity is stopped (Home) is shown when it resumes; none once it is destroyed (Back,
     * or a turn of the phone, after which the station starts without it).
     */
    private void showPreroll() {
        // Shows nothing when there is no ad, a dialog already exists, or the state is saved
        // (stopped or destroyed), because showing a fragment after the state is saved raises an
        // exception.
        if (_prerollAd == null || _prerollDialog != null || getSupportFragmentManager().isStateSaved()) {
            return;
        }
        // Both colours are strings from the settings, parsed by Color.parseColor.
        _prerollDialog = PrerollXappDialogFragment.newInstance(Color.parseColor(setting(_xappSettings, "background_color")),
                Color.parseColor(setting(_xappSettings, "foreground_color")));
        _prerollDialog.setListener(this);
        _prerollDialog.show(getSupportFragmentManager(), "preroll");
    }

    @Override
    public void onAdRequestFailed(AdRequest adRequest, Error errorMessage) {
        Log.e(TAG, "Preroll ad request failed", errorMessage);
        if (!isFinishing()) {
            startStation();
        }
    }

    @Override
    public void onXappAdViewReady(AdView adView) {
        // With no session there is nothing to play in the view, so the dialog is just closed.
        if (_xappAds == null) {
            _prerollDialog.dismiss();
            return;
        }
        _xappAds.playAsInTuner(adView, _prerollAd);
    }

    @Override
    public void onAdStarted(Advertisement ad) {
    }

    @Override
    public void onAdCompleted(AdResult adResult) {
        // Allows state loss because the ad can end while the activity is stopped.
        _prerollDialog.dismissAllowingStateLoss();
    }

    @Override
    public void onAdFailed(Error errorMessage) {
        Log.e(TAG, "Preroll ad failed", errorMessage);
        _prerollDialog.dismissAllowingStateLoss();
    }

    @Override
    public void onPrerollDialogClosed() {
        // Cancels an ad that is still running when the dialog closes; the station starts either
        // way.
        if (_xappAds != null && _xappAds.isAdRunning()) {
            _xappAds.cancelAd();
        }
        startStation();
    }

    @Override
    public void addBackButtonInterceptor(OnBackButtonInterceptedInterface interceptor) {
        _backButtonInterceptors.push(interceptor);
    }

    @Override
    public void removeBackButtonInterceptor(OnBackButtonInterceptedInterface interceptor) {
        _backButtonInterceptors.remove(interceptor);
    }

    @Override
    public void onBackPressed() {
        // With no interceptors the default back handling runs; otherwise only the most recently
        // added interceptor is told, and the activity does not go back.
        if (_backButtonInterceptors.isEmpty()) {
            super.onBackPressed();
        } else {
            _backButtonInterceptors.peek().onBackButtonIntercepted();
        }
    }

    @Override
    public void showFeatureFragment(Feature feature, Fragment fragment) {
        // Each feature screen goes on the back stack, so Back returns to the previous one.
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
        // No API of this type was registered in onCreate.
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        _facebookHelper.onResume();
        // Shows a preroll that arrived while the activity was stopped.
        showPreroll();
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
        // Detaches the dialog so it no longer calls back into this ended activity; a recreated
        // activity attaches itself again in onCreate.
        if (_prerollDialog != null) {
            _prerollDialog.setListener(null);
        }
        if (_xappAds != null) {
            // Ends any ad session still open; a start callback that arrives later sees isDestroyed
            // and handles the station itself.
            _xappAds.terminate();
        }
        _facebookHelper.onDestroy();
        super.onDestroy();
    }
}
