package vallelin.sdk.state;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.wordnik.client.model.AdResponseReply;

import vallelin.sdk.Advertisement;
import vallelin.sdk.XappAds;
import vallelin.sdk.model.AdResult;
import vallelin.sdk.model.Event;
import vallelin.sdk.util.ExceptionUtil;
import vallelin.sdk.util.Logger;

/**
 * This class is the base for all of the different states inside of the Xapp Environment.  A State in the Ad Director is thought of like
 * a state in a state machine.  A State represents the current 'Mode' that the application is in and is created with the
 * {@link AdDirectorContext} of the current ad.  It is up to each state to transition to the next state or cancel the ad.
 */
public abstract class AbstractState {

    private static final String TAG = AbstractState.class.getName();

    /**
     * StateType for the state object.
     */
    protected StateType stateType;

    /**
     * The AdDirectorContext for the current state.
     */
    protected AdDirectorContext adDirectorContext;

    private boolean paused = false;



    /**
     * Creates the AbstractState.
     *
     * @param stateType - stateType that the ad is currently in.
     * @param context   - AdDirectorContext for the current ad.
     */
    public AbstractState(StateType stateType, AdDirectorContext context) {
        this.stateType = stateType;
        this.adDirectorContext = context;
    }


    /**
     * This method get's called when the state is initialized.  It's up to the state to do all of the heavy lifting and figure out what should happen next
     * that way the AdDirector can be as streamlined as possible.
     */
    public abstract void setupState();

    /**
     * After a state is torn down it should never be set up again.  It is the responsibility of the state being torn down to release and context, or object references
     * to prevent a leak.
     */
    public abstract void tearDownState();

    /**
     * This method get's called after the state has been completed and the AdDirector is figuring out what state to go to next.
     *
     * @param event - Xapp Event that is being handled.
     */
    public abstract void handleEvent(Event event);

    /**
     * This method is called when the state is asked to pause.  If this method returns
     * false the ad director may choose to ignore this request.
     *
     * @return whether the state was paused.
     */
    public boolean pause() {
        // By default a state refuses to pause. Only subclasses that override this can be paused.
        return false;
    }

    /**
     * This method is called when teh state can be resumed again.
     */
    public void resume() {
        ;
    }

    /**
     * This method will return whether or not the ad is playing.  If the state doesn't play an audio file back this should return true.
     *
     * @return boolean if the advertisement is actively playing audio back.  If the state is not playing an audio file back then this method needs be implemented and should be true.
     */
    public abstract boolean isAdPlaying();

    /**
     * Whether or not the audio has been paused.
     * @return - @code boolean isPaused
     */
    public abstract boolean isPaused();

    public void cancel() {
        // The Reset state ignores cancel. Every other state asks the director to move to
        // Unloading, and no result flags are set here.
        if (stateType == StateType.Reset) return;

        XappAds.getInstance().getAdDirector().changeState(StateType.Unloading);
    }

    /**
     * This method will allow the Ad Director to get the specified type of the current state.
     *
     * @return StateType - for the current state
     */
    public StateType getStateType() {
        return stateType;
    }

    //
    //***********************************************************************************************************
    //                               Shared logic between states
    //***********************************************************************************************************
    //

    protected void busyCueStart() {
        // The busy cue keeps looping until busyCueStop is called.
        XappAds.getInstance().getDefaultResourceService().getBusyAudio().playContinuously();
    }

    protected void busyCueStop() {
        // stop is only called while the busy cue is playing, so calling this when nothing is
        // playing does nothing.
        if (XappAds.getInstance().getDefaultResourceService().getBusyAudio().isPlaying()) {
            XappAds.getInstance().getDefaultResourceService().getBusyAudio().stop();
        }
    }

    /**
     * This is the number of retries after the first attempt. With a network present, one response
     * makes at most 4 sends: counts 3, 2, 1, 0.
     */
    private static final int AD_RESPONSE_RETRIES = 3;

    //convoluted hack to keep count of the retries on a network error, connectivityReceiver needs a runnable that handles this
    private int lastRecount = 0;

    /**
     * The ad and result a response is posted for, kept so a resend after the context was reset
     * still sends them.
     */
    private Advertisement responseAd;
    private AdResult responseResult;

    /**
     * Sends the ad response to the server, retrying on network errors.
     */
    protected void postAdResponse() {

        // This null check only covers copying the diagnostics. The lines below and
        // postAdResponse(int) still read adDirectorContext directly, so it must be non-null.
        if (adDirectorContext != null) {
            if (adDirectorContext.getCurrentAd() != null && adDirectorContext.getDiagnostics()!=null) {

                    adDirectorContext.getCurrentAd().setDiagnostics(adDirectorContext.getDiagnostics());

            } else
                Logger.d(TAG, "Unable to set current ad diagnostics, didnt pass nullCheck. adDirectorContext = " + adDirectorContext.toString()
                + ". adDirectorContext.getCurrentAd = " + adDirectorContext.getCurrentAd() + ". adDirectorContext.getDiagnostics = " + adDirectorContext.getDiagnostics());

        }


        responseAd = adDirectorContext.getCurrentAd();
        responseResult = adDirectorContext.getCurrentAdResult();
        // The retry count starts at 3 each time a response is posted from a state.
        postAdResponse(AD_RESPONSE_RETRIES);
    }

    /**
     * If a send fails while a network is present, it retries right away on the same thread with
     * one fewer retry. If it fails while offline, it saves the remaining count and waits for a
     * connectivity broadcast.
     */
    private void postAdResponse(final int retryCount) {
        Logger.d(TAG, "Unable to set adResult backgrounding didnt pass nullCheck. adDirectorContext = " + adDirectorContext);

        if (responseAd == null) {
            Logger.d(TAG, "Current ad is null. Sending empty ad response.");

            try {
                AdResponseReply adResponseReply = XappAds.getInstance().getAdService().sendAdResponse(XappAds.getInstance().getXappSessionManager().getSessionKey(), null, null, null, XappAds.getInstance().getUserDataManager().getUserData(), adDirectorContext.getDiagnostics());
                Logger.d(TAG, adResponseReply.toString());
            } catch (Exception e) {
                Logger.e(TAG, "SendAdResponse Retry: " + retryCount + " Message: " + e.getMessage());

                XappAds.getInstance().getLogglyService().logE(AbstractState.class.getName(), "158", 3016, "Network error on the current request. SendAdResponse Retry: " + retryCount + " Message: " + e.getMessage()
                    + " localizedMsg: " + e.getLocalizedMessage());

                // When the count is 0, this empty-ad branch stops without logging that the retries
                // ran out.
                if(retryCount > 0) {
                    if(isNetworkAvailable()) {
                        // lastRecount always tracks the count passed down. A later offline failure
                        // then resumes from the right count.
                        lastRecount = retryCount - 1;
                        postAdResponse(retryCount - 1);
                    }
                    else {
                        // Offline, the count is saved without being decremented, because the
                        // receiver pre-decrements it. For example, with 2 saved, the receiver
                        // calls postAdResponse(1).
                        lastRecount = retryCount;

                        // The retry now waits on the connectivity receiver instead of the call
                        // stack, so this call returns.
                        registerConnectionListener();
                    }
                }


            }
        } else {
            Logger.d(TAG, "Sending ad response, with AdResult: " + responseResult);

            try {
                AdResponseReply adResponseReply = XappAds.getInstance().getAdService().sendAdResponse(XappAds.getInstance().getXappSessionManager().getSessionKey(), responseAd.getAdId(), responseAd.getRequestKey(), responseResult, XappAds.getInstance().getUserDataManager().getUserData(), responseAd.getDiagnostics());
                Logger.d(TAG, adResponseReply.toString());
            } catch (Exception e) {
                Logger.e(TAG, "SendAdResponse Retry: " + retryCount + " Message: " + e.getMessage() + " localizedMsg: " + e.getLocalizedMessage());
                XappAds.getInstance().getLogglyService().logE(AbstractState.class.getName(), "201", 3016, "Network error on the current request. SendAdResponse Retry: " + retryCount + " Message: " + e.getMessage()
                    + " localizedMsg: " + e.getLocalizedMessage());
                if (retryCount > 0) {
                    if(isNetworkAvailable()) {
                        lastRecount = retryCount - 1;
                        postAdResponse(retryCount - 1);
                    }
                    else {
                        lastRecount = retryCount;

                        registerConnectionListener();
                    }
                } else {
                    // This branch logs that the retries ran out. The empty-ad branch above does
                    // not.
                    XappAds.getInstance().getLogglyService().logE(AbstractState.class.getName(), "208", 3016, "The number of retries exceeded for the current request. ");
                }

            }
        }


    }

    /*
        connectivityReceiver will check for network availability on a connectivity change and re trigger the postAdResponse above if YES
     */
    private void registerConnectionListener() {
        final IntentFilter connFilter = new IntentFilter();

        connFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

        // The receiver is registered again on every offline failure. It only unregisters itself
        // after it sees a network.
        XappAds.getInstance().getApplicationContext().registerReceiver(connectivityReceiver, connFilter);
    }

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "Intent: " + intent.getAction());

            // A connectivity broadcast can arrive while still offline. In that case nothing is
            // sent and the receiver stays registered.
            if(isNetworkAvailable()) {
                // onReceive runs on the main thread, and sendAdResponse is a blocking network
                // call. So the resend goes to a background thread.
                XappAds.getInstance().getXappThreadManager().runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // Pre-decrementing uses up one retry for this attempt.
                        postAdResponse(--lastRecount);
                    }
                });

                try {
                    // Unregistering a receiver that is not registered throws
                    // IllegalArgumentException, and that is ignored here.
                    XappAds.getInstance().getApplicationContext().unregisterReceiver(connectivityReceiver);
                }
                catch (Exception e) {

                }
            }

        }
    };

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) XappAds.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // A network that is still connecting does not count.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public boolean requestAudioFocus() {
        //Pause music if we have audio focus.
        int result = XappAds.getInstance().getAudioManager().requestAudioFocus(XappAds.getInstance().getAdDirector().getAudioFocusChangeListener(), AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Focus also counts as held if the director already has it. A refused repeat request then
        // does not block playback.
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED || XappAds.getInstance().getAdDirector().isHasAudioFocus();
    }

    //
    //***********************************************************************************************************
    //                               Action handling logic
    //***********************************************************************************************************
    //

    /**
     * This method is called when a cancel event is triggered.  If we need to handle cancellations differently for states
     * then we should implement it here.
     */
    public void handleCancelTapped(String cancelationDetails, String cancelationMethod) {
        //We don't want to cancel in the play audio when canceled use case.
        final XappAds xappAds = XappAds.getInstance();

        // When play-audio-after-cancel is on and an interstitial listener exists, the ad is not
        // cancelled. The listener is told the ad completed, on the main thread.
        if (xappAds.getXappStateManager().isPlayAudioAfterCanceledEnbabled() && xappAds.getListenerManager().getInterstitialListener() != null) {
            xappAds.getXappThreadManager().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    xappAds.getListenerManager().getInterstitialListener().onAdCompleted(new AdResult(adDirectorContext.getCurrentAd()));
                    // This reads the result through the director's current context, not this
                    // state's adDirectorContext.
                    xappAds.getAdDirector().getAdDirectorContext().getCurrentAdResult().setImageDismissed(true);
                }
            });
        } else if (adDirectorContext != null && adDirectorContext.getCurrentAdView() != null && adDirectorContext.getCurrentAdView().isClose()) {
            Logger.d(TAG, "Close button pressed, canceling ad");
            // The result flags are set before cancel() so they are already on the result when the
            // ad unloads. Cancellation only happens when the current ad view reports isClose.
            adDirectorContext.getCurrentAdResult().setCanceled(true);
            adDirectorContext.getCurrentAdResult().setCancellationMethod(cancelationMethod);
            adDirectorContext.getCurrentAdResult().setCancellationDetails(cancelationDetails);
            cancel();
        }
    }

    //
    //***********************************************************************************************************
    //                               Listener Helper
    //***********************************************************************************************************
    //

    /**
     * Wraps {@link android.media.MediaPlayer.OnCompletionListener} so that an exception in the
     * completion handling is logged and cancels the advertisement.
     */
    public static abstract class OnCompletionListener implements android.media.MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Any exception from a subclass's completion handling is caught here. It cannot reach
            // MediaPlayer.
            try {
                onCompletionImpl(mp);
            } catch (Exception e) {
                ExceptionUtil.logError(AbstractState.class, e);
                XappAds.getInstance().getLogglyService().logE(AbstractState.class.getName(), "84", 3010, "The audio session would not activate. "+e.getMessage()+" "+ExceptionUtil.stackTraceToString(e));

                //abort playback to prevent pegging CPU and interrupting all music
                XappAds.getInstance().getAdDirector().cancelAdvertisement();
            }
        }

        protected abstract void onCompletionImpl(MediaPlayer mp);
    }
}
