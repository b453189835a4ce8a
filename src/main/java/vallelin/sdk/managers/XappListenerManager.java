package vallelin.sdk.managers;

import vallelin.sdk.AdRequest;
import vallelin.sdk.Advertisement;
import vallelin.sdk.XappAdsListener;
import vallelin.sdk.model.AdResult;

public interface XappListenerManager {

    //region Event Messages
    /**
     * Triggered when a call to XappAds.getInstance().startAdvertisement has been completed succesfully so that the View can react to a Advertisement starting.  At the end of this function you should
     * call XappAds.getInstance().donePreparingAdvertisement in order so that it can show.  You can choose to call donePreparingAdvertisement immediately
     * or wait until loading animations have been completed on the UI side.
     */
    public void onAdRequestCompleted(final Advertisement ad);

    /**
     * Triggered when a call to XappAds.getInstance().startAdvertisement has not been completed succesfully so that the View can react appropiately.
     */
    public void onAdRequestFailed(AdRequest adRequest, vallelin.sdk.model.Error error);

    /**
     * Triggered after the you called donePreparingAdvertisement and the advertisement has started.  This intent will only be fired when a Rich Media ad is fired.
     */
    public void onAdStarted(final Advertisement ad);

    /**
     * Triggered after the advertisement has completed.  This message tells you that an advertisement of a certain type has completed.
     * It may tell you when a user is finished playing audio for a Banner ad.  If there was a Rich Media ad that was played unfortunately
     * this message will still only trigger onAdCompleted.
     */
    public void onAdCompleted(AdResult result);

    /**
     * Triggered immediately after the advertisement has failed.  If an ad failed at any point in the Advertisement process you will recieve
     * a message informing you.
     */
    public void onAdFailed(vallelin.sdk.model.Error error);

    /**
     * Session lifecycle callbacks, separate from the per-advertisement ones above: started, failed
     * to start, terminated.
     */
    public void onXappAdsStarted();
    public void onXappAdsFailed(vallelin.sdk.model.Error error);
    public void onXappAdsTerminated();
    //endregion

    public XappAdsListener getInterstitialListener();

    /**
     * The interstitial listener is a single slot that each call replaces. It is separate from
     * listeners registered through addListener.
     */
    public void setInterstitialListener(XappAdsListener listener);

    /**
     * Registers a further listener alongside the interstitial one.
     */
    public void addListener(XappAdsListener listener);

}
