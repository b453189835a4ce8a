/*
 * Shows an advertisement in the tuner tile. process marks it IN_TUNER and makes the ad view
 * visible. When the view manager has a configured background color, it also saves the current
 * color of the view's parent, or else of its root view, records the source by the code it was
 * given and repaints that view with the configured color. Each UI change is posted to the main
 * thread handler, with a direct call on the calling thread as the fallback if posting throws, and
 * invalidate is posted last. The view manager from XappAds holds the shared state that the repaint
 * reads back.
 */
package vallelin.sdk.playback;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import vallelin.sdk.AdView;
import vallelin.sdk.Advertisement;
import vallelin.sdk.XappAds;
import vallelin.sdk.managers.XappViewManager;
import vallelin.sdk.model.AdDisplayType;
import vallelin.sdk.model.Error;
import vallelin.sdk.util.Logger;

public class PlayInTunerTileStrategy implements PlayAdStrategy {
    private String TAG = "";
    private Advertisement advertisement;
    private boolean resetBackground;
    private AdView finalAdView;
    /**
     * Taken from XappAds at construction, so the SDK instance must exist when the strategy is
     * built; it holds the configured ad color and the saved background color and type.
     */
    XappViewManager viewManager;

    public PlayInTunerTileStrategy(AdView adView, Advertisement advertisement) {
        this.advertisement = advertisement;
        finalAdView = adView;
        viewManager = XappAds.getInstance().getXappViewManager();
    }

    @Override
    public void process(int viewColorDrawable, int rootColorDrawable, int unknown) {
        try {
             // Because the display type is set inside the posted runnable, the advertisement may
             // not yet read IN_TUNER when process returns and the manager asks for it.
             XappAds.getInstance().getXappThreadManager().getMainHandler().post(new Runnable() {
              @Override
              public void run() {
                  advertisement.setAdDisplayType(AdDisplayType.IN_TUNER);
                  finalAdView.setVisibility(View.VISIBLE);
              }
          });
        } catch (Exception e) {
            XappAds.getInstance().getLogglyService().logE(TAG, "939", Error.ERROR_CODE_UNSPECIFIED, Error.ERROR_FAILURE_REASON_INVALID_PARAMETER + "error trying to save layout params");

            // Fallback when posting fails: the same two steps run on the calling thread, and a
            // second failure is only logged.
            try {
                advertisement.setAdDisplayType(AdDisplayType.IN_TUNER);
                finalAdView.setVisibility(View.VISIBLE);
            } catch (Exception adViewException) {
                XappAds.getInstance().getLogglyService().logE(TAG, "958", Error.ERROR_CODE_UNSPECIFIED, Error.ERROR_FAILURE_REASON_INVALID_PARAMETER + "error trying to save layout params");
            }
        }

        // Set background
        // -99 means no ad background color is configured. In that case no background is changed
        // and resetBackground stays false.
        if (viewManager.getAdViewBackgroundColor() != -99) {
            resetBackground = true;

            // Needs an attached view, since the parent is cast to ViewGroup without a null check
            // and outside any try. The parent's ColorDrawable is preferred over the root's; for a
            // white parent the view manager stores white and the parent code 2.
            if (((ViewGroup) finalAdView.getParent()).getBackground() instanceof ColorDrawable && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                viewManager.setBackground((((ColorDrawable) ((ViewGroup) finalAdView.getParent()).getBackground()).getColor()));
                viewManager.setBackgroundType(viewColorDrawable);
            } else if (finalAdView.getRootView().getBackground() instanceof ColorDrawable && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                viewManager.setBackground(((ColorDrawable) finalAdView.getRootView().getBackground()).getColor());
                viewManager.setBackgroundType(rootColorDrawable);
            } else {
                // No color is saved in this case, yet resetBackground is already true and the
                // repaint below still runs.
                viewManager.setBackgroundType(unknown);
                Logger.d(TAG, "Unable to get background color to be reset.");
            }

            try {
                // The saving above reads the backgrounds immediately on the calling thread, while
                // the repaint is only queued, so the original color is captured before it is
                // overwritten.
                XappAds.getInstance().getXappThreadManager().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The root type paints the root. Parent and unknown types both paint the
                        // parent.
                        if (viewManager.getBackgroundType() == PlayStrategyManagerImpl.rootViewColorDrawable) {
                            finalAdView.getRootView().setBackgroundColor(viewManager.getAdViewBackgroundColor());
                        } else {
                            ((ViewGroup) finalAdView.getParent()).setBackgroundColor(viewManager.getAdViewBackgroundColor());
                        }

                        // Flags the view as having had its background painted, and only after the
                        // color change in this runnable has run.
                        finalAdView.setSetBackground(true);
                    }
                });
            } catch (Exception e) {
                XappAds.getInstance().getLogglyService().logE(TAG, "988", Error.ERROR_CODE_UNSPECIFIED, Error.ERROR_FAILURE_REASON_INVALID_PARAMETER + "error trying to save layout params");

                try {
                    if (viewManager.getBackgroundType() == PlayStrategyManagerImpl.rootViewColorDrawable) {
                        finalAdView.getRootView().setBackgroundColor(viewManager.getAdViewBackgroundColor());
                    } else {
                        ((ViewGroup) finalAdView.getParent()).setBackgroundColor(viewManager.getAdViewBackgroundColor());
                    }

                    finalAdView.setSetBackground(true);
                } catch (Exception e1) {
                    XappAds.getInstance().getLogglyService().logE(TAG, "998", Error.ERROR_CODE_UNSPECIFIED, Error.ERROR_FAILURE_REASON_INVALID_PARAMETER + "error trying to save layout params");
                }
            }
        }

        try {
            // Posted after the earlier runnables on the same handler, so the redraw is queued
            // behind the visibility and color changes.
            XappAds.getInstance().getXappThreadManager().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    finalAdView.invalidate();
                }
            });
        } catch (Exception e) {
            XappAds.getInstance().getLogglyService().logE(TAG, "1012", Error.ERROR_CODE_UNSPECIFIED, Error.ERROR_FAILURE_REASON_INVALID_PARAMETER + "error trying to invalidate adview");
            try {
                finalAdView.invalidate();
            } catch (Exception invalidateException) {
                XappAds.getInstance().getLogglyService().logE(TAG, "1017", Error.ERROR_CODE_UNSPECIFIED, Error.ERROR_FAILURE_REASON_INVALID_PARAMETER + "error trying to invalidate adview");
            }
        }
    }

    @Override
    public boolean getResetBackground() {
        return resetBackground;
    }

    @Override
    public Advertisement getAdvertisement() {
        return advertisement;
    }

    @Override
    public AdView getAdView() {
        return finalAdView;
    }
}
