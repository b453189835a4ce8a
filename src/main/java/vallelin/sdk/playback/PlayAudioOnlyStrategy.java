/*
 * Shows an advertisement as audio only: process marks its display type as AUDIO_ONLY and hides the
 * ad view, and the getters then hand back the same advertisement and view. It ignores the three
 * background codes it receives and never changes a background, so getResetBackground stays false.
 */
package vallelin.sdk.playback;

import android.view.View;

import vallelin.sdk.AdView;
import vallelin.sdk.Advertisement;
import vallelin.sdk.XappAds;
import vallelin.sdk.model.AdDisplayType;
import vallelin.sdk.model.Error;

public class PlayAudioOnlyStrategy implements PlayAdStrategy {

    private String TAG = "";
    private Advertisement advertisement;
    private AdView finalAdView;
    private boolean resetBackground = false;

    public PlayAudioOnlyStrategy(AdView adView, Advertisement advertisement) {
        this.advertisement = advertisement;
        finalAdView = adView;
    }

    @Override
    public void process(int viewColorDrawable, int rootColorDrawable, int unknown) {
        advertisement.setAdDisplayType(AdDisplayType.AUDIO_ONLY);

        // Unlike the other strategies this runs on the calling thread directly; a null view is
        // skipped, and an exception is logged rather than thrown.
        try {
            if(finalAdView != null) {
                finalAdView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            XappAds.getInstance().getLogglyService().logE(TAG, "908", Error.ERROR_CODE_UNSPECIFIED, Error.ERROR_FAILURE_REASON_INVALID_PARAMETER + "error trying to set view visibility");
        }
    }

    @Override
    public Advertisement getAdvertisement() {
        return advertisement;
    }

    @Override
    public AdView getAdView() {
        return finalAdView;
    }

    @Override
    public boolean getResetBackground() {
        return resetBackground;
    }
}
