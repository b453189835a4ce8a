/*
 * Declares the single hub through which SDK code reaches shared objects: services, managers, the
 * ad director, device and audio facilities, the application context and the notification center.
 * Besides the getters it swaps the user data manager and event handler, sets an interstitial
 * listener, registers and unregisters state-change listeners, opens an in-app browser, resets the
 * requesting-ad flag and terminates.
 */
package vallelin.sdk.core;

import android.content.Context;
import android.media.AudioManager;

import vallelin.sdk.XappAdsEventHandler;
import vallelin.sdk.XappAdsListener;
import vallelin.sdk.listeners.XappAdsStateChangeListener;
import vallelin.sdk.managers.AdRequestManager;
import vallelin.sdk.managers.UserDataManager;
import vallelin.sdk.managers.VoiceRecognitionManager;
import vallelin.sdk.managers.XappListenerManager;
import vallelin.sdk.managers.XappSessionManager;
import vallelin.sdk.managers.XappStateManager;
import vallelin.sdk.managers.XappThreadManager;
import vallelin.sdk.managers.XappViewManager;
import vallelin.sdk.model.DeviceInformation;
import vallelin.sdk.service.AdService;
import vallelin.sdk.service.DefaultResourceService;
import vallelin.sdk.service.HomophoneService;
import vallelin.sdk.service.HttpService;
import vallelin.sdk.service.LogglyService;
import vallelin.sdk.state.AdDirector;
import vallelin.sdk.util.XappNotificationCenter;
import vallelin.sdk.util.XappPlayController;

/**
 * This interface defines the contracts that are expected to be fulfilled by the XappAds Core
 * Class. This is the core responsibility of surfacing all of the XappAds managers and services throughout XappAds
 * 
 */
public interface XappCore {

	AdService getAdService();

	DefaultResourceService getDefaultResourceService();


    Thread.UncaughtExceptionHandler getExceptionHandler();

	XappSessionManager getXappSessionManager();

	Context getApplicationContext();

	UserDataManager getUserDataManager();

	void setUserDataManager(UserDataManager userDataManager);

	XappViewManager getXappViewManager();

	AudioManager getAudioManager();

	void terminate();

	AdDirector getAdDirector();

	/**
	 * The factory hands out a new AdService, DefaultResourceService or AdDirector on each call.
	 */
	ServiceFactory getServiceFactory();

	AdRequestManager getAdRequestManager();

	VoiceRecognitionManager getVoiceRecognitionManager();

	HttpService getHttpService();

	HomophoneService getHomophoneService();

    LogglyService getLogglyService();

	DeviceInformation getDeviceInformation();

	XappListenerManager getListenerManager();

	/**
	 * XappViewManagerImpl subscribes here, through XappAds, to AD_ENDED and DrawClose.
	 */
	XappNotificationCenter getNotificationCenter();

	/**
	 * Offers the background check, background posting and main-thread handler that DFPServer and
	 * XappViewManagerImpl use through XappAds.
	 */
	XappThreadManager getXappThreadManager();

	XappAdsEventHandler getXappAdsEventHandler();

	void setXappAdsEventHandler(
			XappAdsEventHandler xappAdsEventHandler);

	XappPlayController getXappPlayController();

	void setInterstitialXapplistener(XappAdsListener xappAdsListener);

	boolean startInAppBrowser(String urlString);

	void resetIsRequestingAd();

	void registerStateChangeListener(
			XappAdsStateChangeListener xappAdsStateChangeListener);

	void unregisterStateChangeListener(
			XappAdsStateChangeListener xappAdsStateChangeListener);

	/**
	 * XappAdsServerAdapter reaches this manager through XappAds to set the ad server host and to
	 * choose the dev or prod server.
	 */
	XappStateManager getXappStateManager();
}
