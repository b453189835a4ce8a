package vallelin.sdk.core;

import android.app.Notification;
import android.content.Context;
import android.location.Location;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import vallelin.sdk.AdQueue;
import vallelin.sdk.AdRequest;
import vallelin.sdk.AdView;
import vallelin.sdk.Advertisement;
import vallelin.sdk.VolumeLevelCallback;
import vallelin.sdk.XappAdsListener;
import vallelin.sdk.callbacks.GotoCallback;
import vallelin.sdk.model.AdDisplayType;
import vallelin.sdk.model.UserData;

/**
 * This interface defines the contracts that are to be fulfilled by the XappAds
 * Class.
 * 
 */
public interface XappAdsApi {

	/**
	 * Starts the SDK. The listener receives the started, failed, terminated and ad events.
	 */
	void start(final String apiKey, final String applicationKey,
               final UserData userData, final Location location, final Context appContext,
               final XappAdsListener adsListener);

	void requestAd(AdRequest request);

	/**
	 * Deprecated. playAsInterstitial, playAsInTuner and playAsAudioOnly each name their display
	 * type directly.
	 */
	@Deprecated
	void playAd(AdView adView, Advertisement advertisement,
                AdDisplayType displayType);

	void playAsInterstitial(Advertisement advertisement);

	void playAsInTuner(AdView destinationView, Advertisement advertisement);

	void playAsAudioOnly(Advertisement advertisement);

	void cancelAd();

	boolean pauseAd();

	void resumeAd();

	void terminate();

	void setLogLevel(boolean enableForRelease, int logLevel);

	/**
	 * @param adsServerHost
	 *            The server to connect to.
	 */
	void setAdsServerHost(String adsServerHost);

	/**
	 * Allow the use of a custom media controller instead of the internal
	 * default.
	 * 
	 * @param value
	 *            true if you will be using a custom media controller.
	 */
	void setCustomMediaController(boolean value);

	/**Set whether or not you would like to receive Notifications from XappAds
     * @param enable To enable or disable notifications from XappAds
     */
    void enableNotifications(boolean enable);

    /**Set a default notification to be used in the system tray
     * @param builder (Notification Builder) An unbuilt Notification to be used in the system tray
     */
    void setGotoDefaultNotification(Notification.Builder builder);

	void setXvrServer(String httpUrl);

	String getApplicationKey();

	String getApiKey();

	boolean isAdRunning();

	boolean isRequestingAd();

	boolean isAdPresented();

	boolean isAdPlaying();

	void disableCloseButton(boolean disable);

	/**
	 * Duration and unit are read together. For example, (5, TimeUnit.SECONDS) and (5000,
	 * TimeUnit.MILLISECONDS) give the same span.
	 */
	void enableCloseButton(int duration, TimeUnit unit);

	void disableMediaController(boolean disable);

	boolean isCustomMediaController();

	void disableMicrophoneImage(boolean disable,
			VolumeLevelCallback volumeLevelCallback);

	/**
	 * The start timeout takes a long, while setRequestAdTimeout takes an int. Each is paired with
	 * its own unit.
	 */
	void setStartTimeout(long timeout, TimeUnit unit);

	void setRequestAdTimeout(int timeout, TimeUnit unit);

	void setHideViews(boolean hide);

	void cancelOnTouch(boolean value);

	void enableSwipeToClose(boolean prompt);

	/**
	 * Registers the callback for one URL scheme. GotoCallback receives that scheme when a goTo
	 * action is recognized.
	 */
	void setGoToCallbackURLSchemeFilter(String requestedUrlScheme,
			GotoCallback callback);

	/**
	 * Specifies if before processing the click, the user should be prompted.
	 * 
	 * @param promptToGoOnClick
	 *            - If the user should be prompted
	 * @param tellMeMore
	 *            - sets the prompt text to Tell Me More
	 * @param delay
	 *            - the delay between clicks
	 * @param unit
	 *            - the unit of time
	 */
	void enableClickThrough(boolean promptToGoOnClick, boolean tellMeMore,
			long delay, TimeUnit unit);

	AdQueue queue();

	void vastAdRequest(AdRequest adRequest, String adUnit, String networkId,
                              HashMap<String, String> params);

    void setAndroidAdId(String deviceId);

	/**
	 * Registers a listener for the same events that start takes one for.
	 */
	void registerListener(XappAdsListener xappAdListener);

    /**
     * Sets the background color of the ad view.
     */
    void setAdViewBackgroundColor(int color);

    String getSessionKey();

}
