package vallelin.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import vallelin.sdk.model.AdDisplayType;
import vallelin.sdk.model.AdResult;
import vallelin.sdk.model.Error;
import vallelin.sdk.model.Event;
import vallelin.sdk.model.EventType;

/**
 * Full-screen, portrait-only activity that plays the current ad as an interstitial and finishes
 * itself on any terminal listener callback.
 */
public class PlayAdActivity extends Activity implements XappAdsListener {

    AdView adView;
    ComponentName callingComponent;
    /**
     * Read when the activity is constructed; this is null if no XappAds exists yet, which is why
     * the catch block checks it.
     */
    XappAds xappAds = XappAds.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        //Always call parent's onCreate first thing
        try {
            super.onCreate(savedInstanceState);

            // Android requires window features to be requested before setContentView, so this must
            // stay above it.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            callingComponent = this.getCallingActivity();

            //Make the activity full screen; important for UI placement
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);


            //Activity can only support portrait mode
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            //Get the container in which we'll display most all our stuff
            adView = getAdView();

            //Set our main ad view for the activity
            setContentView(adView);

            //Set PlayAdActivity as the interstitial listener
            xappAds.setInterstitialXapplistener(this);

            //Play the current ad as an interstitial
            xappAds.playAd(adView, xappAds.getAdDirector().getAdDirectorContext().getCurrentAd(), AdDisplayType.INTERSTITIAL);

        } catch (Exception e) {
            // If setup fails, the interstitial listener is dropped so later ad events do not reach
            // an activity that is finishing.
            if (xappAds != null) {
                xappAds.removeInterstitialXappListener();
            }
            Error.handle(3010, "Failed to set up AdActivity properly due to: " + Log.getStackTraceString(e));
            finish();
        }
    }

    public AdView getAdView() {
        //Create ad view
        AdView adView = new AdView(this);

        //Create layout params
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        //Apply layout params
        adView.setLayoutParams(params);

        return adView;
    }


    @Override
    public void onXappAdsStarted() throws InterruptedException {
        //Nothing to do.  Already started.  XappAds shouldn't even be being initialized in PlayAdActivity
    }

    @Override
    public void onXappAdsFailed(Error errorMessage) {
        cleanUp();
    }

    @Override
    public void onXappAdsTerminated() {
        cleanUp();
    }

    @Override
    public void onAdRequestCompleted(Advertisement ad) {
        //Not used here because we aren't switching from PlayAdActivity to PlayAdActivity in this
        //manner
    }

    @Override
    public void onAdRequestFailed(AdRequest adRequest, Error errorMessage) {
        cleanUp();
    }

    @Override
    public void onAdCompleted(AdResult adResult) {
        //Ad is done... clean up
        cleanUp();
    }

    @Override
    public void onAdFailed(Error errorMessage) {
        //Ad is ending... clean up
        cleanUp();
    }

    @Override
    public void onAdStarted(Advertisement ad) {
        //Nothing to do... audio has started
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the activity directly; it only posts a cancel event, and when close
        // is disabled the press is ignored entirely.
        if (!xappAds.getXappViewManager().isDisableClose()) {
            xappAds.getNotificationCenter().postNotification(new Event(EventType.AdViewCancelTapped, xappAds.getAdDirector().getAdDirectorContext().getCurrentAd()));
        }
    }

    /**
     * Clears the view, detaches the listener, then finishes; several callbacks can each reach
     * this.
     */
    public void cleanUp() {
        adView.clearAdView(XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAd());
        xappAds.removeInterstitialXappListener();
        finish();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onDestroy() {
        // A destroyed activity hears no more ad events.
        if (xappAds != null && xappAds.getListenerManager() != null
                && xappAds.getListenerManager().getInterstitialListener() == this) {
            xappAds.removeInterstitialXappListener();
        }
        //Always call parent's onDestroy last thing
        super.onDestroy();
    }
}
