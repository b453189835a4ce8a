/*
 * Starts and controls ad playback by checking the advertisement, fixing its display type and
 * handing it to the ad director held by the XappAds singleton. Play, cancel and resume calls made
 * on the foreground are re-posted to the background thread through the thread manager. On that
 * thread, playAdFinal sets view visibility, lets the play strategy choose the final view and
 * advertisement, and asks the director to play them. Failures caught here go to the listener
 * manager's onAdFailed as Error objects instead of propagating. Interstitials take a separate path
 * that stores the ad in the director context and launches PlayAdActivity.
 */
package vallelin.sdk.util;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import vallelin.sdk.AdView;
import vallelin.sdk.Advertisement;
import vallelin.sdk.PlayAdActivity;
import vallelin.sdk.XappAds;
import vallelin.sdk.managers.PlayStrategyManager;
import vallelin.sdk.managers.XappListenerManager;
import vallelin.sdk.managers.XappViewManager;
import vallelin.sdk.model.AdDisplayType;
import vallelin.sdk.model.Error;
import vallelin.sdk.playback.PlayStrategyManagerImpl;

public class XappPlayControllerImpl implements XappPlayController {

    public static String TAG = "XappPlayControllerImpl";
    XappListenerManager listenerManager;
    XappViewManager xappViewManager;
    /**
     * Holds the result of handleAdvertisment, which playAdFinal reads straight afterwards, and one
     * instance serves every play call on this controller.
     */
    private PlayStrategyManager playStrategyManager = new PlayStrategyManagerImpl();


    public XappPlayControllerImpl(XappListenerManager xappListenerManager, XappViewManager xappViewManager) {
        this.listenerManager = xappListenerManager;
        this.xappViewManager = xappViewManager;
    }

    // ----------- Start Ad Calls ---- //
    public void playAd(AdView adView, Advertisement ad, AdDisplayType adDisplayType) {
        // A null ad is reported to the listener instead of thrown. A null display type keeps
        // whatever the ad already has, which playAdFinal later defaults to IN_TUNER.
        if (ad == null) {
            listenerManager.onAdFailed(Error.handle(Error.ERROR_CODE_AD_PLAYBACK, "An error occured when isPlaying audio.  Passed in advertisement was null"));
        } else {
            if (adDisplayType != null) {
                ad.setAdDisplayType(adDisplayType);
            }
            try {
                // Only exceptions raised on the calling thread land here; once playAd re-posts to
                // the background, later failures never reach this catch.
                playAd(adView, ad);
            } catch (Exception e) {
                listenerManager.onAdFailed(Error.handle(Error.ERROR_CODE_AD_PLAYBACK, "An error occured when isPlaying audio. " + e.getMessage() + "1"));
            }
        }
    }

    public void playAsInterstitial(Advertisement ad) {
        // An ad already being presented blocks a new interstitial. This check runs before the null
        // check, and both report the same error code with different messages.
        if (XappAds.getInstance().isAdPresented()) {
            listenerManager.onAdFailed(new Error("Play As Interstitial Error", Error.ERROR_CODE_AD_PLAYBACK, "Advertisement already in playback, cannot start another. "));

        } else if (ad == null) {
            listenerManager.onAdFailed(new Error("Play As Interstitial Error", Error.ERROR_CODE_AD_PLAYBACK, "Advertisement was null, cannot start it. "));
        } else {
            ApplicationInfo ai = XappAds.getInstance().getApplicationContext().getApplicationInfo();
            ai.getClass().getSimpleName();
            Log.e("app", "Activity name:" + ai.name);
            Intent intent = new Intent(XappAds.getInstance().getApplicationContext(), PlayAdActivity.class);
            // NEW_TASK is required because the activity is started from the application context
            // rather than from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The ad reaches the activity through the director context, since the intent carries
            // no extras.
            XappAds.getInstance().getAdDirector().getAdDirectorContext().setCurrentAdvertisement(ad);
            XappAds.getInstance().getApplicationContext().startActivity(intent);
        }

    }

    //Indicates the advertisement should be played as an InTuner only.
    public void playAsInTuner(AdView adView, Advertisement ad) {
        // A null ad throws a NullPointerException here instead of being reported to the listener.
        ad.setAdDisplayType(AdDisplayType.IN_TUNER);
        this.playAd(adView, ad);
    }

    //Indicates the advertisement should be played as audio only.
    public void playAsAudioOnly(final Advertisement ad) {
        if (ad == null) {
            listenerManager.onAdFailed(Error.handle(Error.ERROR_CODE_AD_PLAYBACK, "Advertisement was null Advertisement is null"));

        } else {
            ad.setAdDisplayType(AdDisplayType.AUDIO_ONLY);
            // Passing null makes playAd create a fresh AdView from the application context.
            playAd(null, ad);
        }
    }

    //Plays the advertisement, moving the call to the background thread when needed.
    public void playAd(final AdView adView, final Advertisement ad) {
        final AdView view;
        // Replaces a null view with a new AdView, so playAdFinal and the strategy always get a
        // non-null view.
        if (adView == null) {
            view = new AdView(XappAds.getInstance().getApplicationContext());
        } else {
            view = adView;
        }

        // A foreground call re-enters playAd on the background thread with the already resolved
        // view, so a replacement AdView is created only once, on the calling thread.
        if (XappAds.getInstance().getXappThreadManager().isForgroundRequest()) {
            XappAds.getInstance().getXappThreadManager().runInBackground(new Runnable() {
                @Override
                public void run() {
                    playAd(view, ad);
                }
            });
        } else {
            playAdFinal(view, ad);
        }

    }

    private void playAdFinal(final AdView adView, final Advertisement ad) {
        // Must run before handleAdvertisment, because it writes IN_TUNER onto an ad with no
        // display type so the strategy sees a concrete type.
        final AdDisplayType adDisplayType = configureAdDisplayTypeForPlay(ad);

        configureViewStateForPlayback(adView);

        //Let the play strategy pick the view and advertisement to play
        playStrategyManager.handleAdvertisment(adView, ad, adDisplayType);

        try {
            // Plays the strategy's outputs rather than the arguments, so the view and ad played
            // can differ from those passed in.
            XappAds.getInstance().getAdDirector().playAdvertisement(playStrategyManager.getAdView(), playStrategyManager.getPostStrategyAdvertisement());
        } catch (Exception e) {
            listenerManager.onAdFailed(Error.handle(Error.ERROR_CODE_AD_PLAYBACK, "XappAds failed to start due to invalid parameter. error trying to playAd 2"));
        }
    }

    //Indicate the advertisement is to be cancelled.
    public void cancelAd() {
        // Same re-posting pattern as playAd: the runnable calls cancelAd again from the
        // background, where the director call runs.
        if (XappAds.getInstance().getXappThreadManager().isForgroundRequest()) {
            XappAds.getInstance().getXappThreadManager().runInBackground(new Runnable() {
                @Override
                public void run() {
                    cancelAd();
                }
            });
        } else {
            try {
                XappAds.getInstance().getAdDirector().cancelAdvertisement();
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage() + " cancelAd");
                listenerManager.onAdFailed(Error.handle(Error.ERROR_CODE_CANCEL, "Advertisement cancel requested. error trying to cancelAd"));
            }
        }
    }

    public boolean pauseAd() {
        boolean isPaused = false;

        // Unlike cancel and resume, pause stays on the calling thread so it can return the
        // director's result. It returns false when the director throws.
        try {
            isPaused = XappAds.getInstance().getAdDirector().pauseAdvertisement();
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage() + " pauseAd");
            listenerManager.onAdFailed(Error.handle(Error.ERROR_CODE_AD_PLAYBACK, "Failure reason unknown. error trying to pauseAd"));
        }

        return isPaused;
    }

    public void resumeAd() {
        // Re-posts to the background like cancelAd, so the director's resume call and its error
        // handling run there.
        if (XappAds.getInstance().getXappThreadManager().isForgroundRequest()) {
            XappAds.getInstance().getXappThreadManager().runInBackground(new Runnable() {
                @Override
                public void run() {
                    resumeAd();
                }
            });
        } else {
            try {
                XappAds.getInstance().getAdDirector().resumeAdvertisement();
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage() + " resumeAd");
                listenerManager.onAdFailed(Error.handle(Error.ERROR_CODE_AD_PLAYBACK, "Failure reason unknown. error trying to resumeAd"));
            }
        }
    }

    /**
     * Returns the ad's display type and defaults it when it is unset. For example, an ad with a
     * null type leaves here with IN_TUNER both as the return value and on the ad itself.
     */
    private AdDisplayType configureAdDisplayTypeForPlay(Advertisement ad) {
        AdDisplayType adDisplayType;

        if (ad.getAdDisplayType() == null) {
            //Then set it to InTuner default
            adDisplayType = AdDisplayType.IN_TUNER;
            ad.setAdDisplayType(AdDisplayType.IN_TUNER);
        } else {
            adDisplayType = ad.getAdDisplayType();
        }

        return adDisplayType;
    }

    /**
     * Hides the view only when hiding is enabled and the view has a parent. Otherwise the
     * manager's stored visibility is cleared to null. A fresh AdView created by playAd has no
     * parent, so it always takes the clearing branch.
     */
    private void configureViewStateForPlayback(AdView adView) {
        //Need to hide views and set values
       if (xappViewManager.isHideViews() && adView != null && adView.getParent() != null) {
            xappViewManager.setVisibility(xappViewManager.hide(adView));
        } else {
            xappViewManager.setVisibility(null);
        }
    }


}
