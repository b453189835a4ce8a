package vallelin.sdk;

import vallelin.sdk.model.AdResult;
import vallelin.sdk.model.Error;

/**
 * Listens to XappAds status.  Implement this listener in your app to be notified when an ad starts/stops/errors.
 */
public interface XappAdsListener {

    /**
     * Indicates that XappAds has started.
     *
     * @throws InterruptedException
     */
    void onXappAdsStarted() throws InterruptedException;

    /**
     * Indicates that XappAds has failed to start.
     *
     * @param errorMessage the error
     */
    void onXappAdsFailed(Error errorMessage);

    /**
     * Indiciates that XappAds has been terminated by request.
     */
    void onXappAdsTerminated();

    /**
     * Indicates that a particular AdRequest has completed
     *
     * @param ad the requested ad
     */
    void onAdRequestCompleted(Advertisement ad);

    /**
     * Indiciates that a particular AdRequest has failed
     *
     * @param adRequest the failed request
     * @param errorMessage the error
     */
    void onAdRequestFailed(AdRequest adRequest, Error errorMessage);

    /**
     * Indicates that an ad has completed playing
     */
    void onAdCompleted(AdResult adResult);

    /**
     * Indicates that an ad has failed during playback.
     *
     * @param errorMessage the error
     */
    void onAdFailed(Error errorMessage);

    /**
     * Indicates that an ad has started playback
     *
     * @param ad the started ad
     */
    void onAdStarted(Advertisement ad);

}
