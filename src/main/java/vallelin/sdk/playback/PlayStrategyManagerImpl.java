/*
 * Chooses and runs the playback strategy for an ad. INTERSTITIAL and AUDIO_ONLY get their own
 * strategies, and any other type, including null, gets the in-tuner one. The strategy's process
 * runs at once with the three background codes, its reset flag is copied, and the strategy is kept
 * so that the getters forward to it.
 */
package vallelin.sdk.playback;

import vallelin.sdk.AdView;
import vallelin.sdk.Advertisement;
import vallelin.sdk.managers.PlayStrategyManager;
import vallelin.sdk.model.AdDisplayType;

public class PlayStrategyManagerImpl implements PlayStrategyManager {
    private boolean resetBackground = false;
    /**
     * Codes passed to the strategies.
     */
    public static int parentViewColorDrawable = 2;
    public static int rootViewColorDrawable = 1;
    public static int unknown = 3;
    PlayAdStrategy currentStrategy = null;

    @Override
    public void handleAdvertisment(AdView adView, Advertisement advertisement, AdDisplayType type) {
        currentStrategy = null;

        if (type == AdDisplayType.INTERSTITIAL) {
            currentStrategy = new PlayInterstitialAdStrategy(adView, advertisement);
        } else if (type == AdDisplayType.AUDIO_ONLY) {
            currentStrategy = new PlayAudioOnlyStrategy(adView, advertisement);
        } else {
            currentStrategy = new PlayInTunerTileStrategy(adView, advertisement);
        }

        currentStrategy.process(parentViewColorDrawable, rootViewColorDrawable, unknown);
        resetBackground = currentStrategy.getResetBackground();
    }

    @Override
    public Advertisement getPostStrategyAdvertisement() {
        // Valid only after handleAdvertisment; before that currentStrategy is null and this call
        // throws NullPointerException.
        return currentStrategy.getAdvertisement();
    }

    @Override
    public AdView getAdView() {
        return currentStrategy.getAdView();
    }
}
