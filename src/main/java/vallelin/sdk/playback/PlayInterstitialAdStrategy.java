/*
 * Shows an advertisement as an interstitial. process marks it INTERSTITIAL, records the view's
 * current layout size in the view manager and saves the parent's or else the root view's
 * background color with a code naming its source. It then stretches the view to fill its parent,
 * shows it and paints that background black. The layout, visibility and color changes are posted
 * to the main thread handler, with a direct-call fallback if posting throws. getResetBackground
 * reports true after any call to process.
 */
package vallelin.sdk.playback;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import vallelin.sdk.AdView;
import vallelin.sdk.Advertisement;
import vallelin.sdk.XappAds;
import vallelin.sdk.managers.XappViewManager;
import vallelin.sdk.model.AdDisplayType;
import vallelin.sdk.model.Error;
import vallelin.sdk.util.Logger;

public class PlayInterstitialAdStrategy implements PlayAdStrategy {

    private static String TAG = "";
    private Advertisement advertisement;
    private AdView finalAdView;
    private int defaultSize;
    XappViewManager xappViewManager;
    private boolean resetBackground = false;

    public PlayInterstitialAdStrategy(AdView adView, Advertisement advertisement) {
        this.advertisement = advertisement;
        finalAdView = adView;
    }

    @Override
    public void process(int viewColorDrawable, int rootColorDrawable, int unknown) {
        // Fetched on each process call rather than at construction, so only process needs the
        // XappAds instance to exist.
        xappViewManager = XappAds.getInstance().getXappViewManager();
        advertisement.setAdDisplayType(AdDisplayType.INTERSTITIAL);
        final ViewGroup.LayoutParams params;

        // Only existing params have their size saved; for example a view 200 by 100 pixels stores
        // 200 and 100 before both are replaced by MATCH_PARENT below.
        if (finalAdView.getLayoutParams() != null) {
            params = finalAdView.getLayoutParams();
            xappViewManager.setViewHeight(params.height);
            xappViewManager.setViewWidth(params.width);
        } else {
            // 300 dp is converted to pixels with the display density and truncated to int, e.g.
            // 600 at density 2.0. The same params object is set to MATCH_PARENT below, so this
            // square size does not last and is never saved.
            defaultSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, XappAds.getInstance().getApplicationContext().getResources().getDisplayMetrics());
            params = new ViewGroup.LayoutParams(defaultSize, defaultSize);
            finalAdView.setLayoutParams(params);
        }

        // Set the background
        if (finalAdView.getParent() != null && ((ViewGroup) finalAdView.getParent()).getBackground() instanceof ColorDrawable && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // the ad sits in a parent layer with a color background
            xappViewManager.setBackground(((ColorDrawable) ((ViewGroup) finalAdView.getParent()).getBackground()).getColor());
            xappViewManager.setBackgroundType(viewColorDrawable);
        } else if (finalAdView.getRootView().getBackground() instanceof ColorDrawable && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // otherwise fall back to the root view's color background
            xappViewManager.setBackground(((ColorDrawable) finalAdView.getRootView().getBackground()).getColor());
            xappViewManager.setBackgroundType(rootColorDrawable);
        } else { // the ad's background color could not be determined
            xappViewManager.setBackgroundType(unknown);
            Logger.d(TAG, "Unable to get background color to be reset.");
        }

        // Set on every call, unlike the in-tuner strategy, which sets it only when an ad
        // background color is configured.
        resetBackground = true;
        // When the params came from the view, this mutates the view's own instance before the
        // posted setLayoutParams runs.
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;

        try {
            // Posting keeps the view changes on the main thread; the saving steps above have
            // already read the backgrounds on the calling thread.
            XappAds.getInstance().getXappThreadManager().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // A non-root background type paints the parent, so the view must have a
                    // parent by then.
                    finalAdView.setLayoutParams(params);
                    finalAdView.setVisibility(View.VISIBLE);

                    // Set the background -- interstitial has it's own background set here
                    if (xappViewManager.getBackgroundType() == PlayStrategyManagerImpl.rootViewColorDrawable) {
                        // Always black here; this strategy does not use the configured ad
                        // background color.
                        finalAdView.getRootView().setBackgroundColor(Color.BLACK);
                    } else {
                        ((ViewGroup) finalAdView.getParent()).setBackgroundColor(Color.BLACK);
                    }

                    finalAdView.setSetBackground(true);
                }
            });
        } catch (Exception e) {
            XappAds.getInstance().getLogglyService().logE(TAG, "879", Error.ERROR_CODE_UNSPECIFIED, Error.ERROR_FAILURE_REASON_INVALID_PARAMETER + "error trying to save layout params");

            // Fallback when posting fails: the same steps run on the calling thread, and a second
            // failure is only logged.
            try {
                finalAdView.setLayoutParams(params);
                finalAdView.setVisibility(View.VISIBLE);

                // Set the background -- interstitial has it's own background set here
                if (xappViewManager.getBackgroundType() == PlayStrategyManagerImpl.rootViewColorDrawable) {
                    finalAdView.getRootView().setBackgroundColor(Color.BLACK);
                } else {
                    ((ViewGroup) finalAdView.getParent()).setBackgroundColor(Color.BLACK);
                }

                finalAdView.setSetBackground(true);
            } catch (Exception f) {
                XappAds.getInstance().getLogglyService().logE(TAG, "896", Error.ERROR_CODE_UNSPECIFIED, Error.ERROR_FAILURE_REASON_INVALID_PARAMETER + "error trying to save layout params 2");
            }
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
