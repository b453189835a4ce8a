/*
 * Declares ad playback controls: play with an optional view and display type, shortcuts for
 * interstitial, in-tuner and audio-only display, and cancel, pause with a boolean result, and
 * resume.
 */
package vallelin.sdk.util;

import vallelin.sdk.AdView;
import vallelin.sdk.Advertisement;
import vallelin.sdk.model.AdDisplayType;

public interface XappPlayController {

    public void playAd(AdView adView, Advertisement advertisement, AdDisplayType adDisplayType);

    public void playAsInterstitial(Advertisement ad);

    public void playAsInTuner(AdView adView, Advertisement ad);

    public void playAsAudioOnly(Advertisement ad);

    public void playAd(AdView adView, Advertisement ad);

    public void cancelAd();

    public boolean pauseAd();

    public void resumeAd();
}
