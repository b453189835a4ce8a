package vallelin.sdk.managers;

import android.content.Context;
import android.location.Location;

import vallelin.sdk.XappAdsListener;
import vallelin.sdk.model.UserData;

/**
 * An XappSessionManager handles all of the logic behind a session. A session is the time
 * between starting and termating a session.
 *
 * Note: Applications will need to manually start and terminate new sessions.
 */
public interface XappSessionManager {

    /**
     * Returns the current Retrieved sessionKey from ValleLin
     *
     * @return the session key
     */
    public String getSessionKey();

    /**
     * Used to set the session key
     * @param sessionKey the session key
     */
    public void setSessionKey(String sessionKey);

    /**
     * Returns the current Application Key ValleLin that the client provided for referencing
     * this application.
     *
     * @return the applicationKey
     */
    public String getApplicationKey();

    /**
     * Returns the current api Key provided by Xapp to help authenticated the current
     * application.
     *
     * @return the api key
     */
    public String getApiKey();

    /**
     * Kept apart from didInitializationFail. While start is still running on its own thread, both
     * can be false.
     */
    public boolean isInitialized();

    /**
     * True when start finished without a session. Callers are still told through the listener.
     */
    public boolean didInitializationFail();

    /**
     * Ends the current session. Applications start the next one themselves.
     */
    public void terminate();

    /**
     * Call to Start an vallelin session on a separate thread.  Will sleep the thread until the session is completed and
     * call the XappAdsListener onXappAdsStarted until after a session is started completed. If the session fails
     * XappAds is defaulted to the not configured state but throws an callback to the client alerting them of the onXappAdsStarted method.
     *
     * @param apiKey the apikey
     * @param applicationKey xapmedia application key
     * @param userData the user data
     * @param location the location
     * @param context the context
     * @param xappAdsListener the listener that will respond to call backs
     */
    public void start(String apiKey, String applicationKey, UserData userData, Location location, Context context, XappAdsListener xappAdsListener);
}
