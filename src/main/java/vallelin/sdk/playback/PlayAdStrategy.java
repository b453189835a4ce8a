/*
 * Contract for one ad display mode: process lays out the view, and the getters then report the
 * advertisement, view and reset flag.
 */
package vallelin.sdk.playback;

import vallelin.sdk.AdView;
import vallelin.sdk.Advertisement;

public interface PlayAdStrategy {
    void process(int viewColorDrawable, int rootColorDrawable, int unknown);
    Advertisement getAdvertisement();
    AdView getAdView();
    boolean getResetBackground();
}
