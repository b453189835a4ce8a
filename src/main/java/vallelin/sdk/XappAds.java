/*
 * Acts as the single entry point of the ad SDK: one instance, reachable through getInstance,
 * builds and holds the managers and services, and most public methods forward to one of them. The
 * constructor registers the singleton and creates the state manager, and start must follow to
 * build the thread, notification, view, play, event and service objects, mark the state
 * initialized and open the session. Ad requests and terminate move themselves onto the background
 * thread by re-posting the same call when invoked from another thread. Each play method asks the
 * ad director whether an ad is already presented before forwarding, so it depends on start having
 * run. terminate tells the session manager first, then releases components by nulling their
 * fields.
 */
package vallelin.sdk;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import vallelin.sdk.callbacks.GotoCallback;
import vallelin.sdk.core.ServiceFactory;
import vallelin.sdk.core.XappAdsApi;
import vallelin.sdk.core.XappCore;
import vallelin.sdk.core.XappViewManagerImpl;
import vallelin.sdk.inappbrowser.WebViewActivity;
import vallelin.sdk.listeners.XappAdsStateChangeListener;
import vallelin.sdk.managers.AdRequestManager;
import vallelin.sdk.managers.UserDataManager;
import vallelin.sdk.managers.VoiceRecognitionManager;
import vallelin.sdk.managers.XappListenerManager;
import vallelin.sdk.managers.XappSessionManager;
import vallelin.sdk.managers.XappStateManager;
import vallelin.sdk.managers.XappThreadManager;
import vallelin.sdk.managers.XappViewManager;
import vallelin.sdk.model.AdDisplayType;
import vallelin.sdk.model.DeviceInformation;
import vallelin.sdk.model.DeviceInformationImpl;
import vallelin.sdk.model.UserData;
import vallelin.sdk.service.AdService;
import vallelin.sdk.service.DefaultResourceService;
import vallelin.sdk.service.HomophoneService;
import vallelin.sdk.service.HttpService;
import vallelin.sdk.service.LogglyService;
import vallelin.sdk.state.AdDirector;
import vallelin.sdk.util.HttpUtil;
import vallelin.sdk.util.Logger;
import vallelin.sdk.util.XappNotificationCenter;
import vallelin.sdk.util.XappNotificationCenterImpl;
import vallelin.sdk.util.XappPlayController;
import vallelin.sdk.util.XappPlayControllerImpl;
import vallelin.sdk.util.XappUncaughtExceptionHandler;
import vallelin.sdk.vr.VoiceRecognitionManagerImpl;

public class XappAds implements XappAdsApi, XappCore {

    /**
     * Created at construction and handed to the ad request manager, the play controller and the
     * event handler, so listener callbacks from all three reach the same registered listeners,
     * including the interstitial one.
     */
    private XappListenerManager listenerManager = new XappListenerManagerImpl();

    /**
     * Field initializers run in declaration order, so listenerManager above is already set here;
     * moving this line above it would pass null.
     */
    private AdRequestManager adRequestManager = new AdRequestManagerImpl(listenerManager);

    private XappSessionManager sessionManager;

    private XappStateManager xappStateManager;

    private XappPlayController xappPlayController;

    //Notification center for sending internal notifications
    private XappNotificationCenter notificationCenter;

    //Manages the state of the ad system
    private AdDirector adDirector;

    //So the SDK can get device information
    private DeviceInformationImpl deviceInformationImpl;

    //Provides default resources for ads
    private DefaultResourceService defaultResourceService;

    //Used to start a new ad
    private AdService adService;

    //Main UI elements of the ad
    private XappViewManager xappViewManager;

    //How this ad responds to events
    private XappAdsEventHandler xappAdsEventHandler;

    /**
     * Created at construction rather than in start, and nulled by terminate.
     */
    private VoiceRecognitionManager voiceRecognitionManager = new VoiceRecognitionManagerImpl();

    //Helps us control the threads that we run inside of XappAds
    private XappThreadManager xappThreadManager;

    /**
     * Returned by getExceptionHandler; built at construction and nulled by terminate.
     */
    private XappUncaughtExceptionHandler xappExceptionHandler = new XappUncaughtExceptionHandler();

    /**
     * Replaceable through setUserDataManager; nulled by terminate.
     */
    private UserDataManager userDataManager = new UserDataManagerImpl();

    //Wrapper that handles all HTTP requests for XappAds
    private HttpService httpService = new HttpService(Log.ERROR);

    /**
     * Built at construction with the same argument as httpService and released by terminate.
     */
    private LogglyService logglyService = new LogglyService(Log.ERROR);

    private ServiceFactory serviceFactory;

    /**
     * Holds the flag passed to disableMediaController or setCustomMediaController; terminate does
     * not reset it.
     */
    private boolean customMediaController = false;

    private final String TAG = XappAds.class.getName();

    /**
     * The most recently constructed instance or the value given to setInstance; other classes read
     * it through getInstance, and terminate does not clear it.
     */
    private static XappAds instance;

    /**
     * Set by start and nulled by terminate; getAudioManager and startInAppBrowser dereference it,
     * so they need start to have run.
     */
    private Context applicationContext;

    /**
     * Every construction overwrites the singleton, so a second XappAds replaces the first as the
     * one getInstance returns.
     */
    public XappAds() {
        //Singleton instance
        instance = this;

        //Configure the XappState manager

        xappStateManager = new XappStateManagerImpl();

    }

    /**
     * Replaces the singleton with no check; passing null makes getInstance return null.
     */
    public static void setInstance(XappAds newInstance) {
        instance = newInstance;
    }

    public static XappAds getInstance() {
        return instance;
    }

    /**
     * Order matters here: the thread manager exists before its background thread starts, the view
     * manager is initialized before the play controller that takes it, and the service factory is
     * built before the ad service, director and resource service it produces.
     */
    @Override
    public void start(String apiKey, String applicationKey, UserData userData, Location location, Context applicationContext, XappAdsListener xappAdsListener) {

        this.applicationContext = applicationContext;

        xappThreadManager = new XappThreadManagerImpl();

        notificationCenter = new XappNotificationCenterImpl();

        xappViewManager = new XappViewManagerImpl();

        xappStateManager.configureStateManager();

        // Kick off background thread
        xappThreadManager.createBackgroundThread().start();
        xappThreadManager.getMainHandler();

        xappViewManager.init();

        //full featured device player
        xappPlayController = new XappPlayControllerImpl(listenerManager, xappViewManager);

        //set up event handler
        xappAdsEventHandler = new XappAdsEventHandler(listenerManager);

        //create service factory
        serviceFactory = new ServiceFactory();

        //device information...
        deviceInformationImpl = new DeviceInformationImpl();

        //ad service
        adService = serviceFactory.newAdService();

        //create our director for state
        adDirector = serviceFactory.newAdDirector();

        //default resource service
        defaultResourceService = serviceFactory.newAdCueService();

        // In dev mode logging is switched to verbose debug output through setLogLevel.
        if (xappStateManager.isDev()) {
            Logger.d(TAG, "dev = true");
            setLogLevel(true, Log.VERBOSE);
            Logger.d(TAG, "logging enabled, set to verbose");

        }

        // Set once every component above exists. The session starts last: a start that fails
        // terminates this instance, so nothing here may follow it.
        xappStateManager.setInitialized(true);

        // The session manager is given the thread manager built above.
        sessionManager = new XappSessionManagerImpl(xappThreadManager);

        //start the API session
        sessionManager.start(apiKey, applicationKey, userData, location, applicationContext, xappAdsListener);

    }

    /**
     * Called off the background thread, this posts a Runnable that calls requestAd again; that
     * second call sees it is on the background thread and hands the request to the manager, so the
     * caller returns before the request runs.
     */
    @Override
    public void requestAd(final AdRequest adRequest) {
        // If not on background thread, run on it
        if (!xappThreadManager.runningInBackground()) {
            xappThreadManager.runInBackground(new Runnable() {
                @Override
                public void run() {
                    requestAd(adRequest);
                }
            });
        } else {
            adRequestManager.requestAd(adRequest);
        }
    }

    @Override
    public void vastAdRequest(final AdRequest adRequest, String adUnit, final String networkId, final HashMap<String, String> params) {
        // A null request is swapped for a fresh AdRequest before any thread hop, so the re-posted
        // call and the manager both get the same non-null object.
        final AdRequest finalAdRequest = adRequest == null ? new AdRequest() : adRequest;
        if (!xappThreadManager.runningInBackground()) {
            xappThreadManager.runInBackground(new Runnable() {
                @Override
                public void run() {
                    vastAdRequest(finalAdRequest, adUnit, networkId, params);
                }
            });
        } else {
            adRequestManager.requestVastAd(finalAdRequest, adUnit, networkId, params);
        }
    }


    /**
     * A call from another thread re-posts itself and returns at once, so the teardown below always
     * runs on the background thread.
     */
    @Override
    public void terminate() {
        // Runs on the background thread, so the server is told before the managers are let go.
        if (!xappThreadManager.runningInBackground()) {
            xappThreadManager.runInBackground(new Runnable() {
                @Override
                public void run() {
                    terminate();
                }
            });
            return;
        }
        // The session is told to terminate only when its initialization did not fail; its field is
        // cleared either way.
        if (!sessionManager.didInitializationFail()) {
            sessionManager.terminate();
        }
        sessionManager = null;
        notificationCenter = null;
        adDirector = null;
        deviceInformationImpl = null;
        defaultResourceService = null;
        adService = null;
        // Initialization is marked false before the state manager itself is released a few steps
        // later, since after that it can no longer be reached.
        xappStateManager.setInitialized(false);
        xappAdsEventHandler = null;
        voiceRecognitionManager = null;
        httpService = null;
        logglyService = null;
        serviceFactory = null;
        xappStateManager = null;
        xappExceptionHandler = null;
        userDataManager = null;
        adRequestManager = null;
        xappPlayController = null;
        // The background looper is quit only when a handler exists and the platform is API 18 or
        // newer, where quitSafely lets messages already due finish, including this one; on older
        // versions the looper is left running.
        if (xappThreadManager.getBackgroundHandler() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            xappThreadManager.getBackgroundHandler().getLooper().quitSafely();
        }
        // Listeners hear of termination while the listener manager still exists; it is released
        // only after this call.
        listenerManager.onXappAdsTerminated();
        xappThreadManager = null;
        applicationContext = null;
        listenerManager = null;
    }

    /**
     * Silently does nothing when an ad is already presented; PlayAdActivity uses this path with
     * the interstitial display type.
     */
    @Override
    @Deprecated
    public void playAd(AdView adView, Advertisement ad, AdDisplayType adDisplayType) {
        if (!isAdPresented()) {
            xappPlayController.playAd(adView, ad, adDisplayType);
        }
    }

    /**
     * Same presented-ad guard as playAd; the check goes through the ad director, so start must
     * have built it.
     */
    @Override
    public void playAsInterstitial(Advertisement ad) {
        if (!isAdPresented()) {
            xappPlayController.playAsInterstitial(ad);
        }
    }

    @Override
    public void playAsInTuner(AdView adview, Advertisement ad) {
        if (!isAdPresented()) {
            xappPlayController.playAsInTuner(adview, ad);
        }
    }

    @Override
    public void playAsAudioOnly(Advertisement ad) {
        if (!isAdPresented()) {
            xappPlayController.playAsAudioOnly(ad);
        }
    }

    /**
     * Unlike the play methods, cancel, pause and resume forward without checking whether an ad is
     * presented.
     */
    @Override
    public void cancelAd() {
        xappPlayController.cancelAd();
    }


    @Override
    public boolean pauseAd() {
        return xappPlayController.pauseAd();
    }

    @Override
    public void resumeAd() {
        xappPlayController.resumeAd();
    }

    @Override
    public void setAdViewBackgroundColor(int color) {
        xappViewManager.setAdViewBackgroundColor(color);
    }

    /**
     * Reaches the director through the singleton rather than this instance; the two differ only if
     * setInstance installed another object.
     */
    @Override
    public AdQueue queue() {
        return getInstance().getAdDirector().getQueue();
    }

    @Override
    public void registerListener(XappAdsListener xappAdsListener) {
        Logger.i(TAG, "XappAds registering listener");
        listenerManager.addListener(xappAdsListener);
    }

    @Override
    public void registerStateChangeListener(XappAdsStateChangeListener xappAdsStateChangeListener) {
        // Registers through the singleton's director while unregister uses this instance's own;
        // they match unless setInstance installed another instance.
        getInstance().getAdDirector().registerStateChangeListener(xappAdsStateChangeListener);
    }

    @Override
    public void unregisterStateChangeListener(XappAdsStateChangeListener xappAdsStateChangeListener) {
        getAdDirector().unregisterStateChangeListener(xappAdsStateChangeListener);
    }

    @Override
    public String getApiKey() {
        return sessionManager.getApiKey();
    }

    @Override
    public String getApplicationKey() {
        return sessionManager.getApplicationKey();
    }

    @Override
    public String getSessionKey() {
        return sessionManager.getSessionKey();
    }

    /**
     * The delay becomes milliseconds cast to int: enableCloseButton(5, SECONDS) passes 5000;
     * values beyond the int range wrap in the cast.
     */
    @Override
    public void enableCloseButton(int delay, TimeUnit timeUnit) {
        xappViewManager.enableCloseAfter((int) timeUnit.toMillis(delay));
    }

    @Override
    public void disableCloseButton(boolean disabled) {
        xappViewManager.setDisableClose(disabled);
    }

    @Override
    public void enableSwipeToClose(boolean enabled) {
        xappViewManager.setSwipeClose(enabled);
    }

    @Override
    public void enableClickThrough(boolean displayText, boolean displayArrow, long delay, TimeUnit timeUnit) {
        // Same conversion as enableCloseButton: a delay of 2 seconds becomes 2000 milliseconds
        // before the int cast.
        xappViewManager.enableClickThrough(displayText, displayArrow, (int) timeUnit.toMillis(delay));
    }

    @Override
    public void setGotoDefaultNotification(Notification.Builder gotoNotificationBuilder) {
        getNotificationCenter().setGotoNotificationBuilder(gotoNotificationBuilder);
    }

    @Override
    public void enableNotifications(boolean enable) {
        notificationCenter.setNotifications(enable);
    }

    @Override
    public void setAndroidAdId(String advertisingId) {
        getDeviceInformation().setAdId(advertisingId);
    }

    /**
     * The argument is stored unchanged as the custom media controller flag that
     * isCustomMediaController returns.
     */
    @Override
    public void disableMediaController(boolean customMediaController) {
        setCustomMediaController(customMediaController);
    }

    @Override
    public void disableMicrophoneImage(boolean disable, VolumeLevelCallback volumeLevelCallback) {
        xappViewManager.setDisableMicrophone(disable, volumeLevelCallback);
    }

    @Override
    public void setGoToCallbackURLSchemeFilter(String scheme, GotoCallback gotoCallback) {
        xappStateManager.setGoToCallback(scheme, gotoCallback);
    }

    @Override
    public void setHideViews(boolean hideViews) {
        xappViewManager.setHideViews(hideViews);
    }

    @Override
    public void cancelOnTouch(boolean isChecked) {
        xappViewManager.setCancelOnTouch(isChecked);
    }

    @Override
    public void setLogLevel(boolean debug, int logLevel) {
        Logger.d(TAG, "Setting log level to " + logLevel);
        Logger.setLogLevel(debug, logLevel);
    }

    @Override
    public boolean isAdRunning() {
        return getAdDirector().isAdRunning();
    }

    @Override
    public boolean isAdPlaying() {
        return getAdDirector().isAdPlaying();
    }

    @Override
    public boolean isAdPresented() {
        return getAdDirector().isAdPresented();
    }

    @Override
    public void setStartTimeout(long timeout, TimeUnit timeUnit) {
        // Converted to int milliseconds as in enableCloseButton, e.g. 3 seconds becomes 3000.
        xappStateManager.setStartTimeout((int) timeUnit.toMillis(timeout));
    }

    @Override
    public void setInterstitialXapplistener(XappAdsListener xappAdsListener) {
        listenerManager.setInterstitialListener(xappAdsListener);
    }

    /**
     * Clears the interstitial listener whoever it is; PlayAdActivity.onDestroy first checks that
     * it is still the registered one before calling this.
     */
    public void removeInterstitialXappListener() {
        listenerManager.setInterstitialListener(null);
    }

    @Override
    public boolean isRequestingAd() {
        return adRequestManager.isRequestingAd();
    }

    @Override
    public void resetIsRequestingAd() {
        adRequestManager.reset();
    }

    @Override
    public Context getApplicationContext() {
        return applicationContext;
    }

    @Override
    public AudioManager getAudioManager() {
        // Looks the service up from the stored context on each call, so it needs
        // applicationContext set by start.
        return (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public DefaultResourceService getDefaultResourceService() {
        return defaultResourceService;
    }

    @Override
    public DeviceInformation getDeviceInformation() {
        return deviceInformationImpl;
    }

    @Override
    public XappNotificationCenter getNotificationCenter() {
        return notificationCenter;
    }

    @Override
    public AdDirector getAdDirector() {
        return adDirector;
    }

    @Override
    public AdService getAdService() {
        return adService;
    }

    @Override
    public XappViewManager getXappViewManager() {
        return xappViewManager;
    }

    @Override
    public XappThreadManager getXappThreadManager() {
        return xappThreadManager;
    }

    @Override
    public Thread.UncaughtExceptionHandler getExceptionHandler() {
        return xappExceptionHandler;
    }

    @Override
    public UserDataManager getUserDataManager() {
        return userDataManager;
    }

    @Override
    public void setUserDataManager(UserDataManager userDataManager) {
        this.userDataManager = userDataManager;
    }

    @Override
    public HttpService getHttpService() {
        return httpService;
    }

    /**
     * Returns false and starts nothing when the URL fails HttpUtil.isValidUrl; otherwise opens
     * WebViewActivity with the URL under its URL_KEY extra and returns true.
     */
    @Override
    public boolean startInAppBrowser(String url) {
        boolean ret = false;
        if (HttpUtil.isValidUrl(url)) {
            Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
            // The activity is launched from the application context rather than an activity, and
            // Android requires the new-task flag for that.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle extras = new Bundle();
            extras.putString(WebViewActivity.URL_KEY, url);
            intent.putExtras(extras);
            getApplicationContext().startActivity(intent);
            ret = true;
        }
        return ret;
    }

    @Override
    public HomophoneService getHomophoneService() {
        // Builds a new HomophoneService on each call; nothing is cached.
        return new HomophoneService();
    }

    @Override
    public boolean isCustomMediaController() {
        return customMediaController;
    }

    @Override
    public void setCustomMediaController(boolean customMediaController) {
        this.customMediaController = customMediaController;
    }

    @Override
    public XappStateManager getXappStateManager() {
        return xappStateManager;
    }

    @Override
    public VoiceRecognitionManager getVoiceRecognitionManager() {
        return voiceRecognitionManager;
    }

    @Override
    public void setAdsServerHost(String urlString) {
        xappStateManager.setAdsServerHost(urlString);
    }

    @Override
    public void setXvrServer(String xvrServer) {
        xappStateManager.setXvrServer(xvrServer);
    }

    @Override
    public void setRequestAdTimeout(int timeout, TimeUnit timeUnit) {
        // Passes the timeout and its unit through unconverted, unlike setStartTimeout, which
        // converts to milliseconds here.
        xappStateManager.setRequestAdTimeout(timeout, timeUnit);
    }

    @Override
    public XappAdsEventHandler getXappAdsEventHandler() {
        return xappAdsEventHandler;
    }

    @Override
    public void setXappAdsEventHandler(XappAdsEventHandler xappAdsEventHandler) {
        this.xappAdsEventHandler = xappAdsEventHandler;
    }

    @Override
    public LogglyService getLogglyService() {
        return logglyService;
    }

    @Override
    public ServiceFactory getServiceFactory() {
        return serviceFactory;
    }

    @Override
    public AdRequestManager getAdRequestManager() {
        return adRequestManager;
    }

    @Override
    public XappListenerManager getListenerManager() {
        return listenerManager;
    }

    @Override
    public XappSessionManager getXappSessionManager() {
        return sessionManager;
    }

    @Override
    public XappPlayController getXappPlayController() {
        return xappPlayController;
    }

    /**
     * Not part of the implemented interfaces; it only forwards the flag to the state manager.
     */
    public void setPlayAudioAfterCanceled(boolean isChecked) {
        xappStateManager.setPlayAudioAfterCanceled(isChecked);
    }

}
