/*
 * Plays an ad's audio for the prompt phase. setupState saves the audio mode and requests audio
 * focus, then plays either the intro cue followed by the prompt audio, or the prompt audio alone.
 * When the prompt audio completes, promptCallback moves a branding ad to Unloading and any other
 * ad to Listening; a focus failure, a tap or a swipe goes through cancel to Unloading instead. The
 * AUDIO_STARTED event this class posts comes back through handleEvent, which loads the tracking
 * pixel and arms the close control either at once or through a CountDownTimer. The flags paused,
 * done, introCue and isCanceled are shared by the audio callbacks, the timer and the pause, resume
 * and teardown calls.
 */
package vallelin.sdk.state;

import android.os.CountDownTimer;

import vallelin.sdk.Advertisement;
import vallelin.sdk.XappAds;
import vallelin.sdk.callbacks.AdAudioCallback;
import vallelin.sdk.model.AdDisplayType;
import vallelin.sdk.model.AdType;
import vallelin.sdk.model.Event;
import vallelin.sdk.model.EventType;
import vallelin.sdk.util.HttpUtil;
import vallelin.sdk.util.Logger;

/**
 * PromptState: the prompt phase of an ad which plays the intro cue (if any) and the prompt audio. When the prompt
 * audio finishes, a branding ad is ended and unloaded; any other ad moves on to the Listening state.
 */
public class PromptState extends AbstractState
{

    /**
     * Set by cancel. After it is set, the prompt completion skips its state change, and a pending
     * intro cue completion skips the prompt audio and clears the flag again.
     */
    boolean isCanceled = false;

    /**
     * Milliseconds until the close control is drawn, read in setClose. Resume subtracts the prompt
     * position from it to restart a timer that pause cancelled.
     */
    private int closeTime;
    /**
     * Set only when pause cancels an existing close timer, so that resume starts a new timer for
     * the remaining time.
     */
    private boolean resumeCloseTimer = false;
    private String TAG = PromptState.class.getName();

    private long connected;

    private boolean paused = false;
    private boolean introCueFirst = false;
    private boolean delayPause = false;
    /**
     * Once true, a close timer that finishes draws nothing. Cancel, teardown and branding
     * completion set it, and setupState clears it.
     */
    private boolean done = false;
    /**
     * True while the intro cue, not the prompt audio, is the clip in play. Pause, resume,
     * isAdPlaying and tearDownState all pick their target audio by it.
     */
    private boolean introCue = false;
    private long startTime;

    private CountDownTimer closeTimer = null;



    /**
     * Runs when the prompt audio finishes, whether the prompt was started directly or after the
     * intro cue.
     */
    private AdAudioCallback promptCallback = new AdAudioCallback()
    {

        @Override
        public void onComplete(Void arg)
        {
            if(!isCanceled)
            {
                if(adDirectorContext.getCurrentAd().getAdType() == AdType.BRANDING)
                {
                    //branding ad callback
                    Logger.d(TAG, "Branding ad, shutting down");
                    // Set before the state change so isPaused reports true and a pending close
                    // timer finds done set and draws nothing. ResetState posts AD_ENDED.
                    paused  = true;
                    done    = true;
                    XappAds.getInstance().getAdDirector().changeState(StateType.Unloading);
                }
                else
                {
                    //normal ad
                    Logger.d(TAG, "Change to listening");
                    XappAds.getInstance().getAdDirector().changeState(StateType.Listening);
                }
            }
        }
    };



    public PromptState(AdDirectorContext adDirectorContext)
    {
        super(StateType.Prompt, adDirectorContext);
    }

    /**************************************************************************************
     * XappAds State Interface
     **************************************************************************************/
    @Override
    public void setupState()
    {
        introCue = false;
        resumeCloseTimer = false;
        done = false;

        AdType adType = adDirectorContext.getCurrentAd().getAdType();
        // playPrompt sets this again from the same ad type, and clears it when no intro cue will
        // play.
        introCueFirst = adType != AdType.BRANDING;

        // The result is marked successful before audio focus is known. A denial is reported
        // through adFailed and the error event, not by clearing this.
        adDirectorContext.getCurrentAdResult().setSuccess(true);


        // Saves the current audio manager mode so that ResetState can restore it when the ad ends;
        // ResetState skips the restore when the saved value is -99.
        XappAds.getInstance().getXappStateManager().setAudioMode(XappAds.getInstance().getAudioManager().getMode());


        Logger.d(TAG, "Requesting audio focus to play Ad.");
        // Without focus nothing is played. The failure path posts AD_ENDED itself, and because
        // ResetState posts AD_ENDED only when adFailed is false, the ad end is not reported twice.
        if (!requestAudioFocus())
        {
            adDirectorContext.adFailed = true;
            handleAudioFocusFailure();
            
        }
        else
        {
        	// Cleared before playing so that isPaused reports false for a new run, even if an
        	// earlier run of this state ended paused.
        	paused = false;
            playPrompt();
        }
    }

    /**
     * Grabs an ad's prompt audio and plays it
     */
    private void playPrompt()
    {
        final Advertisement ad = XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAd();
        if(ad.getAdType() != AdType.BRANDING)
        {
            introCueFirst = true;
            // The intro cue plays only when a result exists and isMoreInfoUttered is still false.
            // Once more info has been uttered, the prompt plays without the cue.
            if(isBeginngingOfAd() && adHasIntroCue(ad))
            {
                playBrandedIntroCue(ad);
            }
            else
            {
            	introCueFirst = false;
                playAdAudioNotBrandingNoIntroCue();
            }
        }
        else
        {
            // A branding ad never plays an intro cue and goes straight to the prompt audio.
            playAdAudioNotBrandingNoIntroCue();
        }
		
    }

    /**
     * 
     * @param ad
     * @return true if intro cue exists, false otherwise
     */
    private boolean adHasIntroCue(Advertisement ad)
    {
        return ad != null && ad.getIntroCueAudio() != null;
    }


    private void playBrandedIntroCue(final Advertisement ad)
    {

        // Grab the intro cue and play it, then the prompt audio once it completes
        ad.getIntroCueAudio().playWithCompletion(new AdAudioCallback()
        {

            @Override
            public void onComplete(Void arg)
            {
            	// The prompt follows the cue only for an audio-only ad or when an ad view exists.
            	// Otherwise this completion does nothing, and the prompt audio is not started from
            	// here.
            	if(adDirectorContext.getCurrentAd().getAdDisplayType() == AdDisplayType.AUDIO_ONLY || adDirectorContext.getCurrentAdView() != null)
            	{
                if(isCanceled)
                {
                    // The cancel flag is consumed here, so a later run of this state does not skip
                    // its prompt because of an earlier cancel.
                    isCanceled = false;
                }
                else
                {

                    // Cleared before the prompt starts, so pause, resume and teardown act on the
                    // prompt audio from this point on.
                    introCue = false;

                    adDirectorContext.getCurrentAd().getPromptAudio().playWithCompletion(promptCallback);  
                    paused  = false;

                }
            	}
            }
        });

        // AUDIO_STARTED is posted once, when the cue begins; the later start of the prompt does
        // not post it again. As a result, the tracking pixel and the close control are armed from
        // the start of the cue.
        introCue = true;
        XappAds.getInstance().getNotificationCenter().postNotification(new Event(EventType.AUDIO_STARTED, null));
    }

    private boolean isBeginngingOfAd()
    {
        return adDirectorContext.getCurrentAdResult() != null && !adDirectorContext.getCurrentAdResult().isMoreInfoUttered();
    }

    private void playAdAudioNotBrandingNoIntroCue()
    {

        // Used for a branding ad and for any ad that plays no intro cue at this point.
        adDirectorContext.getCurrentAd().getPromptAudio().playWithCompletion(promptCallback);
        paused = false;
        XappAds.getInstance().getNotificationCenter().postNotification(new Event(EventType.AUDIO_STARTED, null));

    }
    @Override
    public boolean pause()
    {
    	// While the intro cue is in play, only the cue is paused, because the prompt audio has not
    	// started yet.
    	if (introCue)
    	{
            	Logger.d(TAG, "pausing intro cue");
                adDirectorContext.getCurrentAd().getIntroCueAudio().pause();
    	}
    	else
        {
            Logger.d(TAG, "pausing prompt audio");
            adDirectorContext.getCurrentAd().getPromptAudio().pause();
        }
            
            Logger.d(TAG, "attempting to pause prompt audio: " + adDirectorContext.getCurrentAd().getPromptAudio());
            
            paused = true;
            // The close timer is cancelled rather than left running, so the close control cannot
            // appear while the audio is paused.
            if(closeTimer != null)
            {
                Logger.d(TAG, "Canceling close timer for pause, will resume when audio has resumed");
                closeTimer.cancel();
                resumeCloseTimer = true;
            }

    	
        return true;
    }

    @Override
    public boolean isPaused()
    {
        // The player state is only logged; the result comes from the paused flag alone.
        boolean playing = adDirectorContext.getCurrentAd().getPromptAudio().isPlaying();
        Logger.d(TAG, "Prompt State isPaused? paused=" + paused + " isPlaying()=" + playing);
        return paused;
    }

    @Override
    public boolean isAdPlaying()
    {
    	
    	if(introCue)
    		return adDirectorContext.getCurrentAd().getIntroCueAudio().isPlaying();
        return adDirectorContext.getCurrentAd().getPromptAudio().isPlaying();
    }

    @Override
    public void resume()
    {
    	
        // need to get audio focus first or resume failed
        Logger.d(TAG, "Requesting audio focus to play Ad.");
        if(!requestAudioFocus())
        {
            handleAudioFocusFailure();
        }
        else
        {

            // A resume while not paused still requests audio focus but changes nothing else.
            if (paused)
            {
                //Upon a resume, just resume the audio
                paused = false;

                if (resumeCloseTimer)
                {
                    // The timer restarts for the time left. For example, with closeTime 5000 and
                    // the prompt paused at 3200 ms, a new 1800 ms timer starts.
                    setCloseTimer(this.closeTime - adDirectorContext.getCurrentAd().getPromptAudio().getPosition()).start();
                }
                if(introCue)
                {
                    Logger.d(TAG, "resuming intro cue");
                    adDirectorContext.getCurrentAd().getIntroCueAudio().resume();
                }
                else
                {
                    Logger.d(TAG, "resuming prompt audio");
                    adDirectorContext.getCurrentAd().getPromptAudio().resume();
                }
                paused = false;
            }
        }
    }

    private void handleAudioFocusFailure()
    {
        // Marks the ad failed, posts AD_ENDED with error 3010, then cancel() moves to Unloading.
        adDirectorContext.adFailed = true;
        // Error 3010 travels as the payload of AD_ENDED, so listeners learn of the focus denial
        // from the ad end itself.
        XappAds.getInstance().getNotificationCenter().postNotification(new Event(EventType.AD_ENDED, vallelin.sdk.model.Error.handle(3010, "XappAds request for audiofocus was denied, cannot play ad at this time, try again later. Unable to play ad. AudioFocus Request failed.")));
        cancel();
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }

    @Override
    public void cancel()
    {
        // Flagged before the stop, so a completion callback that arrives afterwards does not also
        // change state.
        isCanceled = true;
        // Only the prompt audio is stopped here. An intro cue that is still in play is stopped by
        // tearDownState, which stops whichever clip isAdPlaying reports.
        adDirectorContext.getCurrentAd().getPromptAudio().stop();
        done = true;
        XappAds.getInstance().getAdDirector().changeState(StateType.Unloading);
    }


    @Override
    public void tearDownState()
    {
        // Setting done and paused first means a close timer that finishes during teardown draws
        // nothing, and isPaused reports true afterwards.
        done = true;
        paused = true;
        if(closeTimer != null)
        {
            closeTimer.cancel();
        }
        // Leaving Prompt stops the audio it plays, whose completion may never come (a crashed
        // thread's looper).
        if(isAdPlaying())
        {
            (introCue ? adDirectorContext.getCurrentAd().getIntroCueAudio() : adDirectorContext.getCurrentAd().getPromptAudio()).stop();
        }
        if(XappAds.getInstance().getXappStateManager().isUnitTest())
        {
        }
    }

    @Override
    public void handleEvent(Event event)
    {
        EventType eventType = event.getEventType();
        // AUDIO_COMPLETE is accepted without action, because the end of the prompt is handled by
        // promptCallback.
        if( eventType == EventType.AUDIO_COMPLETE)
        {
        }
        else if(eventType == EventType.AdViewSwiped)
        {
            handleAdViewSwiped();
        }
        else if(eventType == EventType.AdViewCancelTapped)
        {
            String detailsMessage = "canceled from prompt state";
            String cancellationMethod = "cancel tapped";
            handleCancelTapped(detailsMessage, cancellationMethod);
        }
        else if(eventType == EventType.AdViewTapped)
        {
            handleAdViewTapped();
        }
        else if(eventType == EventType.AUDIO_STARTED)
        {
            handleAudioStarted();
        }
    }

    private void handleAdViewTapped()
    {
        if (shouldRespondToAdViewTap())
        {
            boolean shouldCancel = true;
            // With a target URL, the tap first tries the click-through. Cancel-on-touch then
            // applies only if the URL opened. With no URL, the tap goes straight to the
            // cancel-on-touch check.
            if (adDirectorContext.getCurrentAd().getTargetURL() != null)
            {
                //call target click through url
                shouldCancel = handleClickThroughUrl();
            }
            // An invalid URL returns false here because handleInvalidTouchUrl has already
            // cancelled when cancel-on-touch is set, so cancel is not called twice.
            if (shouldCancel)
            {
                if (XappAds.getInstance().getXappViewManager().isCancelOnTouch())
                {
                    handleCancelOntouched();
               }
            }
        }
    }


    /**
     * @return true if the target url was valid and opened in the in-app browser, false otherwise
     *
     */
    private boolean handleClickThroughUrl()
    {
        boolean success = true;
        if (HttpUtil.isValidUrl(adDirectorContext.getCurrentAd().getTargetURL()))
        {
            XappAds.getInstance().startInAppBrowser(adDirectorContext.getCurrentAd().getTargetURL());
        }
        else
        {
            handleInvalidTouchUrl();
            success = false;
        }
        return success;
    }

    private void handleInvalidTouchUrl()
    {
        // The error is handled but not posted as an event. Unless cancel-on-touch is set, the ad
        // keeps playing after an invalid URL.
        vallelin.sdk.model.Error.handle(3008, "3006click through failed, url: " + adDirectorContext.getCurrentAd().getTargetURL() + " was not a valid url.");
        if(XappAds.getInstance().getXappViewManager().isCancelOnTouch())
        {
            if(XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAdView() != null)
            {
                // The position and URL go in front of any details already recorded, for example
                // "canceled from prompt state 1500 milliseconds into adAudio. with target url:
                // ..." followed by the earlier text.
                adDirectorContext.getCurrentAdResult().setCancellationDetails("canceled from prompt state " 
                        + XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAd().getPromptAudio().getPosition()  
                        + " milliseconds into adAudio. with target url: "
                        + adDirectorContext.getCurrentAd().getTargetURL() + " " + XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAdResult().getCancellationDetails());
            }
            cancel();
        }
    }

    /**
     * Predicate which determines if a ad-view tap should be acted upon (clickthrough or cancel)
     * @return (config.isPromptClickThrough && adView != null && promptClickThroughDelay <= currentPosition) 
     */
    private boolean shouldRespondToAdViewTap()
    {
        // For example, with a click-through delay of 2000 ms, a tap at position 1500 is ignored
        // and a tap at 2500 is acted on.
        return  (XappAds.getInstance().getXappViewManager().isPromptClickThrough() &&
                XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAdView() != null &&
                XappAds.getInstance().getXappViewManager().getPromptClickThroughDelay() <= adDirectorContext.getCurrentPosition());

    }

    private void handleCancelOntouched()
    {
        if(XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAdView() != null)
        {
            adDirectorContext.getCurrentAdResult().setCancellationDetails("canceled from prompt state " 
                    + XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAd().getPromptAudio().getPosition()  
                    + " milliseconds into adAudio. with target url: "
                    + adDirectorContext.getCurrentAd().getTargetURL() + " " + XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAdResult().getCancellationDetails());
        }
        // Unlike the invalid URL path, this path marks the result canceled with method
        // CANCEL_TOUCHED before cancelling.
        adDirectorContext.getCurrentAdResult().setCanceled(true);
        adDirectorContext.getCurrentAdResult().setCancellationMethod("CANCEL_TOUCHED");
        cancel();
    }

    private void handleAdViewSwiped()
    {
        // Swipes are ignored unless swipe-close is enabled in the view manager.
        if(XappAds.getInstance().getXappViewManager().isSwipeClose())
        {
            adDirectorContext.getCurrentAdResult().setCanceled(true);
            adDirectorContext.getCurrentAdResult().setCancellationMethod("CANCEL_TOUCHED");
            adDirectorContext.getCurrentAdResult().setCancellationDetails("canceled from PromptState with swipe");
            cancel();
        }
    }

    private void handleAudioStarted()
    {
        // Runs on every AUDIO_STARTED this state receives, which is once per run of the prompt
        // phase as posted here.
        adDirectorContext.getCurrentAd().loadTrackingPixel();
        setClose();
    }

    private void setClose()
    {
        // Nothing is armed when close prompting is off.
        if(XappAds.getInstance().getXappViewManager().isClosePrompt())
        {
            closeTime = XappAds.getInstance().getXappViewManager().getCloseTime();
            // A close time of 0 draws the close at once, a negative one disables close, and a
            // positive one starts a timer of that many milliseconds.
            if(closeTime == 0)
            {
                XappAds.getInstance().getNotificationCenter().postNotification(new Event(EventType.DrawClose, null));
            }
            else if(closeTime < 0)
            {
                XappAds.getInstance().getXappViewManager().setDisableClose(true);
            }
            else
            {
                setCloseTimer(closeTime).start();
            }
        }
    }

    private CountDownTimer setCloseTimer(int time)
    {
        // Because the interval equals the duration, onTick has nothing useful to do and only
        // onFinish matters. Each call replaces closeTimer, so pause and teardown cancel only the
        // latest timer.
        closeTimer = new CountDownTimer(time, time)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {

            }

            @Override
            public void onFinish()
            {
                // A finished timer draws the close only if the state has not ended, the ad is not
                // audio-only, the close time now read from the view manager is not -99, and an ad
                // view exists.
                if (!done){
                    if(adDirectorContext.getCurrentAd().getAdDisplayType() != AdDisplayType.AUDIO_ONLY){
                        if(XappAds.getInstance().getXappViewManager().getCloseTime() == -99){
                            // We are not showing close anywhere!
                        }else if(PromptState.this.adDirectorContext == null){
                            // We lost adDirector context
                            // Don't draw close button
                        }else{
                            if(PromptState.this.adDirectorContext.getCurrentAdView() == null){
                                // No ad view
                                // Don't draw close button
                            }else{
                                XappAds.getInstance().getNotificationCenter().postNotification(new Event(EventType.DrawClose, null));
                            }
                        }
                    }
                }
            }
        };
        return closeTimer;
    }
}
