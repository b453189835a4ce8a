package vallelin.sdk.managers;

import vallelin.sdk.AdView;
import vallelin.sdk.Advertisement;
import vallelin.sdk.model.AdDisplayType;

/**
 * Picks how an advertisement is presented for a display type. Failures are reported through
 * onAdFailed rather than thrown.
 */
public interface PlayStrategyManager {

    /**
     * Sets a certain playing strategy to handle the Advertisement. If the advertisement cannot be shown or
     * fails to show because of an incorrect playerType, an onAdFailed message will be passed back to XappAdsListener.
     * @param adView the AdView used to display any ads (banner & rich media)
     * @param ad the advertisement to be played
     * @param playerType the player type that the advertisement will inhabit
     */
    public void handleAdvertisment(AdView adView, Advertisement ad, AdDisplayType playerType);

    public Advertisement getPostStrategyAdvertisement();

    public AdView getAdView();
}
