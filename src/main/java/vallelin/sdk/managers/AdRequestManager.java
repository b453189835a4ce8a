package vallelin.sdk.managers;

import java.util.HashMap;

import vallelin.sdk.AdRequest;

/**
 * Handles the logic behind making an Ad Request to the Server.  Utilized internally by XappAds
 */
public interface AdRequestManager {

    /**
     * Attempts an AdRequest with the advertisement server.  Must be called on the background thread. If the
     * request fails an OnAdRequestFailed callback will be made to XappAdsListener otherwise an onAdRequestSuccess will be made.
     * An advertisement is not returned from the ad server automatically after this function returns.
     *
     * @param request the current adRequest
     */
    void requestAd(AdRequest request);

    /**
     * Requests a VAST ad.  If the response is invalid or if no Ads are coming back, it will fail gracefully.
     *
     * @param request        the Ad Request that we are processing
     * @param adUnit         the DFP ad unit to request an ad for
     * @param networkId      the DFP network id
     * @param parameters     is a Hashmap of the additional parameters in the vallelin URL
     */
    void requestVastAd(AdRequest request, String adUnit, String networkId, HashMap<String, String> parameters);

    /**
     * Returns whether a the AdRequestManager is in the process of requesting an Ad.
     * @return whether an Ad Request is in progress or not.
     */
    boolean isRequestingAd();
    /**
     * This interface does not say whether reset cancels a request in flight, or whether
     * isRequestingAd returns false afterwards.
     */
    void reset();

}
