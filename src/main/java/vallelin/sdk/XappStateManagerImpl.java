/*
 * Holds SDK configuration and runtime flags in one object: server URLs, timeouts, audio and phone
 * state, debug and dev switches, the goto callback and the required permission list. The ad server
 * and voice server URLs are validated, kept in fields and saved to the default SharedPreferences.
 * When no application context exists yet, a URL is parked in a holder field instead.
 * configureStateManager(), meant to run once the context is available, replays parked URLs through
 * their setters and then reloads both URLs from preferences, so stored values win over field
 * defaults.
 */
package vallelin.sdk;

import android.Manifest;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.URLUtil;

import java.util.concurrent.TimeUnit;

import vallelin.sdk.callbacks.GotoCallback;
import vallelin.sdk.core.Version;
import vallelin.sdk.managers.XappStateManager;

public class XappStateManagerImpl implements XappStateManager {

    private String server;
    /**
     * Milliseconds; defaults to 20 seconds and is read through getXappStartTimeout().
     */
    private int startTimeout = 20000;
    private int audioMode = -99;
    private boolean reconnecting = false;
    /**
     * Milliseconds; defaults to 15 seconds and can be set directly or through setRequestAdTimeout
     * with any TimeUnit.
     */
    private int adRequestTimeout = 15000;
    private boolean phoneIdle = true;
    /**
     * Preference keys under which the two server URLs are saved.
     */
    private String ENDPOINTER_URL = "XappAdsEnderpointerUrl";
    private String XVR_SERVER_URL = "XvrServerUrl";
    private boolean isInitialized = false;
    private boolean dev = false;
    private boolean debug = false;
    public boolean unitTest = false;
    private String TAG = "XappStateManagerImpl";
    private String version = "3...";
    private String prodServer = "https://prod.adserver.example";
    private String devServer = "https://dev.adserver.example";
    private String xvrServer = "http://voice.adserver.example/";
    /**
     * Each holds a URL set before an application context existed; configureStateManager() saves it
     * and clears the holder.
     */
    private String adsServerHostTempHolder;
    private String xvrServerTempHolder;
    private boolean generateHomophones;
    GotoCallback gotoCallback;
    boolean playAudioAfterCancelTouched;

    String urlScheme;

    @Override
    public void setPlayAudioAfterCanceled(boolean playAudioAfterCanceled) {
        playAudioAfterCancelTouched = playAudioAfterCanceled;
    }

    @Override
    public boolean isPlayAudioAfterCanceledEnbabled() {
        return playAudioAfterCancelTouched;
    }

    @Override
    public void configureStateManager() {
        if (adsServerHostTempHolder != null) {
            String host = adsServerHostTempHolder;
            // The holder is cleared before the setter runs, so if saving still fails the setter
            // parks the same value again rather than losing it.
            adsServerHostTempHolder = null;
            setAdsServerHost(host);
        }

        if (xvrServerTempHolder != null) {
            String xvr = xvrServerTempHolder;
            xvrServerTempHolder = null;
            setXvrServer(xvr);
        }
        // Runs after the replays, so the values just saved are the ones read back;
        // SharedPreferences apply() updates the in-memory values at once.
        loadSharedPrefs();
    }

    public void loadSharedPrefs() {
        // A non-null Version.version replaces the built-in default version string.
        if (Version.version != null) {
            version = Version.version;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(XappAds.getInstance().getApplicationContext());
        // With no saved value, server falls back to prodServer and xvrServer keeps its current
        // field value.
        server = prefs.getString(ENDPOINTER_URL, prodServer);
        xvrServer = prefs.getString(XVR_SERVER_URL, xvrServer);
    }

    @Override
    public void setGenerateHomophones(boolean generateHomophones) {
        this.generateHomophones = generateHomophones;
    }

    public boolean isGenerateHomophones() {
        return generateHomophones;
    }

    @Override
    public void setAudioMode(int audioMode) {
        this.audioMode = audioMode;
    }

    public int getAudioMode() {
        return audioMode;
    }

    @Override
    public boolean isReconnecting() {
        return reconnecting;
    }

    @Override
    public void setReconnecting(boolean reconnecting) {
        this.reconnecting = reconnecting;
    }

    @Override
    public void setStartTimeout(int ms) {
        startTimeout = ms;
    }

    @Override
    public void setPhoneIdle(boolean phoneIdle) {
        this.phoneIdle = phoneIdle;
    }

    @Override
    public void setAdRequestTimeout(int ms) {
        adRequestTimeout = ms;
    }

    public int getAdRequestTimeout() {
        return adRequestTimeout;
    }

    public int getXappStartTimeout() {
        return startTimeout;
    }

    /**
     * Checked one by one against the app's grants during start(), and any missing entry stops the
     * start.
     */
    private final String[] permissions = {
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.INTERNET,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            "android.permission.BLUETOOTH",
            "android.permission.GET_TASKS"
    };

    public String[] getRequiredPermissions() {
        return permissions;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public void setInitialized(boolean initialized) {
        this.isInitialized = initialized;
    }

    public void setDev(boolean dev) {
        this.dev = dev;
    }

    public boolean isDev() {
        return dev;
    }

    @Override
    public boolean isUnitTest() {
        return unitTest;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public void setProdAdServer() {
        setAdsServerHost(prodServer);
    }

    @Override
    public void setDevAdServer() {
        setAdsServerHost(devServer);
    }

    @Override
    public void setAdsServerHost(String urlString) {
        // URLUtil.isValidUrl rejects null, empty strings and unknown schemes. A bad URL throws
        // before the stored server changes.
        if (!URLUtil.isValidUrl(urlString)) {
            throw new RuntimeException("AdsServer URL failed URL verification: " + urlString);
        }
        server = urlString;

        // Without a context the URL lives only in the field and is parked for
        // configureStateManager() to save later.
        if (!saveToPrefs(ENDPOINTER_URL, server)) {
            adsServerHostTempHolder = server;
        }
    }

    @Override
    public void setXvrServer(String urlString) {
        if (!URLUtil.isValidUrl(urlString)) {
            throw new RuntimeException("XVRServer URL failed URL verification: " + urlString);
        }
        xvrServer = urlString;

        if (!saveToPrefs(XVR_SERVER_URL, xvrServer)) {
            xvrServerTempHolder = urlString;
        }
    }

    @Override
    public String getAdsServerHost() {
        return server;
    }

    private boolean saveToPrefs(String key, String value) {
        boolean didSave = false;
        if (XappAds.getInstance().getApplicationContext() != null) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(XappAds.getInstance().getApplicationContext());

            // apply() writes to disk asynchronously, so didSave reports that a context was
            // available, not that the write finished.
            prefs.edit().putString(key, value).apply();

            didSave = true;
        }

        return didSave;
    }

    @Override
    public String getXvrServer() {
        return xvrServer;
    }

    @Override
    public void setRequestAdTimeout(long adTimeout, TimeUnit timeUnit) {
        try {
            // toMillis turns, for example, 30 SECONDS into 30000. The long result is cast to int,
            // so values above Integer.MAX_VALUE milliseconds wrap. A null unit throws inside the
            // try and is logged rather than passed to the caller.
            setAdRequestTimeout((int) timeUnit.toMillis(adTimeout));
        } catch (Exception e) {
            XappAds.getInstance().getLogglyService().logE(TAG, "1555", 3000, "Failure reason unknown. error trying to set request ad timeout");

        }
    }

    public boolean isPhoneIdle() {
        return phoneIdle;
    }

    @Override
    public void setGoToCallback(String urlScheme, GotoCallback callback) {
        // Stores the URL scheme and callback together; the getters return both unchanged.
        this.urlScheme = urlScheme;
        gotoCallback = callback;
    }

    @Override
    public String getUrlScheme() {
        return urlScheme;
    }

    @Override
    public GotoCallback getGotoCallback() {
        return gotoCallback;
    }
}
