package vallelin.sdk.managers;

import java.util.concurrent.TimeUnit;

import vallelin.sdk.callbacks.GotoCallback;

public interface XappStateManager {

    /**
     * Prepares the manager before the flags and hosts below are read.
     */
    public void configureStateManager();

    public boolean isUnitTest();

    public boolean isDebug();

    public void setDebug(boolean debug);

    public boolean isDev();

    public void setDev(boolean dev);

    public boolean isReconnecting();

    public void setReconnecting(boolean reconnecting);

    /**
     * This function sets the Xapp servers to Beta
     */
    public void setDevAdServer();

    /**
     * This function sets the Xapp servers to Production
     */
    public void setProdAdServer();

    /**
     * This function allows the user to set their own custom AdsServerHost.
     * @param adsServerHost the custom ads server host
     */
    public void setAdsServerHost(String adsServerHost);

    /**
     * Returns whatever setDevAdServer, setProdAdServer or setAdsServerHost set last.
     */
    public String getAdsServerHost();

    public String getUrlScheme();

    /**
     * Paired with isInitialized, which reads the value set here.
     */
    public void setInitialized(boolean initialized);

    public boolean isInitialized();

    public boolean isGenerateHomophones();

    public void setGenerateHomophones(boolean generateHomophones);
    
    //region Timeout functions
    
    /** 
     * This setter function sets a timeout value for XappAds to use when first initializing
     * if this timer runs out the client just kills this timer and plays their app (So they are not forced to wait any longer).
     * This timer is for users who call XappAds in a function that might block.
     * 
     * @param time The timeout you would like to set
     * @param unit The unit of the timeout
     */
    public void setRequestAdTimeout(long time, TimeUnit unit);

    /**
     * 
     * This is an internal representation of the Timeout value discriped in the above function.  This
     * timeout in milliseconds and is used by other XappAds clients so that our client 
     * adheres to a preset time. 
     * 
     * @param timeout The timeout in milliseconds
     */
    public void setStartTimeout(int timeout);


    /**
     * Returns the cached AdTimeout
     * @return the cached AdTimeout
     */
    public int getAdRequestTimeout();
    
    /**
     * Sets the Internal AdTimeout Value
     * @param adRequestTimeout the AdTimeout value
     */
    public void setAdRequestTimeout(int adRequestTimeout);
    
    /**
     * Returns the Cached XappStartTimeout Value
     * @return the cached XappStartTimeout value
     */
    public int getXappStartTimeout();
    
    // Timeout functions
    //endregion

    public String getVersion();

    public String[] getRequiredPermissions();
    
    public void setGoToCallback(String urlScheme, GotoCallback callback);
    
    /**
     * The getter takes no name, so the urlScheme given to setGoToCallback cannot be used to
     * look a callback up.
     */
    public GotoCallback getGotoCallback();

    /**
     * XappPhoneStateListener sets this true on IDLE. It sets it false on RINGING and on each
     * OFFHOOK it handles.
     */
    public void setPhoneIdle(boolean idle);
    
    /**
     * Read back through isPlayAudioAfterCanceledEnbabled.
     */
    public void setPlayAudioAfterCanceled(boolean value); 
    
    public boolean isPlayAudioAfterCanceledEnbabled(); 
    
    public String getXvrServer();
    
    public void setXvrServer(String url);
    
    // Audio mode controller
    public void setAudioMode(int mode);
    
    /**
     * Returns the int set through setAudioMode.
     */
    public int getAudioMode();
    
}
