package vallelin.sdk.util;

import vallelin.sdk.XappAds;
import vallelin.sdk.XappListenerManagerImpl;
import vallelin.sdk.model.Error;
import vallelin.sdk.state.AdDirector;
import vallelin.sdk.state.StateType;

/**
 * Routes a crash to the listener matching what the SDK was doing. The checks run in order:
 * startup, ad presented, ad request, background thread.
 */
public class XappUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        // Every uncaught throwable is reported as code 3000.
        Error error = Error.handle(Error.ERROR_CODE_UNSPECIFIED, ex);

        //Report the failure to the matching listener and reset the background thread if it was involved
        final AdDirector adDirector = XappAds.getInstance().getAdDirector();

        if (!XappAds.getInstance().getXappStateManager().isInitialized()) {
            handleXappStartUpError(error);
        } else if (XappAds.getInstance().getAdDirector().isAdPresented()) {
            XappAds.getInstance().getXappThreadManager().resetBackgroundAfterFatalCrash();
            // Marked failed, so the reset after unloading does not report the ad completed too.
            adDirector.getAdDirectorContext().setAdFailed(true);
            handleAdFail(error);
            // Unloading runs on the background thread, after the reset, only when an ad is
            // presented.
            XappAds.getInstance().getXappThreadManager().runInBackground(new Runnable() {
                @Override
                public void run() {
                    adDirector.changeState(StateType.Unloading);
                }
            });
        } else if (XappAds.getInstance().getAdRequestManager().isRequestingAd()) {
            XappAds.getInstance().getXappThreadManager().resetBackgroundAfterFatalCrash();
            handleAdRequestFail(error);
        } else if (XappAds.getInstance().getXappThreadManager().getBackgroundHandler().getLooper().getThread().getId() == thread.getId()) {
            XappAds.getInstance().getXappThreadManager().resetBackgroundAfterFatalCrash();
        }
    }

    public void handleAdRequestFail(Error error) {
        XappAds.getInstance().getListenerManager().onAdRequestFailed(null, error);
    }

    public void handleAdFail(Error error) {
        XappAds.getInstance().getListenerManager().onAdFailed(error);
    }

    public void handleXappStartUpError(Error error) {
        XappAds.getInstance().getListenerManager().onXappAdsFailed(error);
    }
}
