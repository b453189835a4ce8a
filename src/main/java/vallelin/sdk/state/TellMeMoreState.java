/*
 * Runs the audio that plays after a listener asks to hear more about an ad. On setup it requests
 * audio focus. If focus is refused, it marks the ad as failed, posts AD_ENDED with error 3010 and
 * cancels. Otherwise it posts AD_MORE_INFO_STARTED and plays the tell-me-more audio. When the
 * audio completes, the director moves to Unloading, or to Listening when the ad has a further
 * action. An optional close timer posts DrawClose, and pause and resume stop and restart both the
 * audio and that timer. The isCanceled flag is shared between cancel() and the completion
 * callback.
 */
package vallelin.sdk.state;

import android.media.AudioManager;
import android.os.CountDownTimer;

import vallelin.sdk.XappAds;
import vallelin.sdk.callbacks.AdAudioCallback;
import vallelin.sdk.model.Error;
import vallelin.sdk.model.Event;
import vallelin.sdk.model.EventType;
import vallelin.sdk.util.Logger;

public class TellMeMoreState extends AbstractState {

    /**
     * Single-shot timer built by setCloseTimer; kept in a field so pause() and tearDownState() can
     * cancel it.
     */
    private CountDownTimer closeTimer;
    private boolean paused = false;
    private String TAG = TellMeMoreState.class.getName();
    /**
     * Set by pause() when a running close timer was cancelled, so resume() restarts it with only
     * the time that was left.
     */
    private boolean resumeCloseTimer = false;
    /**
     * Raised by cancel() so the next completion callback is consumed without a second state
     * change.
     */
    boolean isCanceled = false;

    public TellMeMoreState(AdDirectorContext context) {
        super(StateType.TellMeMore, context);
    }

    @Override
    public void setupState() {
        // In unit-test mode setup does nothing: no focus request, no audio, no timer.
        if (!XappAds.getInstance().getXappStateManager().isUnitTest()) {
            resumeCloseTimer = false;
            paused = false;
            Logger.d(TAG, "Requesting audio focus to play Ad.");
            final int result = XappAds.getInstance().getAudioManager().requestAudioFocus(XappAds.getInstance().getAdDirector().getAudioFocusChangeListener(), AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            // A refused request only counts as failure when the director does not already report
            // holding focus; a refused request while focus is held still plays the ad.
            if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED && !XappAds.getInstance().getAdDirector().isHasAudioFocus()) {
                //we do not have the audio focus we were requesting, cannot play the ad.
                XappAds.getInstance().getLogglyService().logE(PromptState.class.getName(), "334", 3010, "XappAds request for audiofocus was denied, cannot play ad at this time, try again later. Unable to play ad. AudioFocus Request failed.");
                // UnloadingState checks adFailed and skips postAdResponse for a failed ad.
                adDirectorContext.adFailed = true;
                XappAds.getInstance().getNotificationCenter().postNotification(new Event(EventType.AD_ENDED, new Error(3010, "XappAds request for audiofocus was denied, cannot play ad at this time, try again later. ", "AUDIOREQUEST FAILED")));
                // cancel() stops any audio and moves the director to Unloading.
                cancel();
            } else {
                XappAds.getInstance().getNotificationCenter().postNotification(new Event(EventType.AD_MORE_INFO_STARTED, null));
                playTellMeMoreWithCallBack();
                adDirectorContext.getCurrentAd().getDiagnostics().setMoreInfoUtteranceAccepted(true);
                // When getCloseTMM() returns -99, no close timer is set and DrawClose is never
                // posted.
                if (XappAds.getInstance().getXappViewManager().getCloseTMM() != -99) {
                    setClose();
                }

            }
        }
    }

    @Override
    public boolean pause() {
        paused = true;
        adDirectorContext.getCurrentAd().getTellMeMoreAudio().pause();
        // The timer is cancelled rather than paused because CountDownTimer cannot pause; resume()
        // rebuilds it from the audio position.
        if (closeTimer != null) {
            closeTimer.cancel();
            resumeCloseTimer = true;

        }
        // Always returns true, since paused was set just above.
        return paused;
    }

    private void playTellMeMoreWithCallBack() {
        adDirectorContext.getCurrentAd().getTellMeMoreAudio().playWithCompletion(new AdAudioCallback() {
            @Override
            public void onComplete(Void result) {
                // When cancel() stopped the audio and completion still fires, the flag is cleared
                // here instead of changing state a second time.
                if(isCanceled)
                {
                    isCanceled = false;
                }
                else {
                    donePlaying();
                }
            }
        });

    }

    private void donePlaying() {
        // The next state depends on the ad: with a follow-up action the director listens again,
        // otherwise it unloads.
        if (!adDirectorContext.getCurrentAd().hasActionAfterTellMeMore()) {
            XappAds.getInstance().getAdDirector().changeState(StateType.Unloading);
        } else {
            XappAds.getInstance().getAdDirector().changeState(StateType.Listening);
        }
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public boolean isAdPlaying() {
        return adDirectorContext.getCurrentAd().getTellMeMoreAudio().isPlaying();
    }

    @Override
    public void resume() {
        // Does nothing unless pause() ran first.
        if (paused) {
            final int result = XappAds.getInstance().getAudioManager().requestAudioFocus(XappAds.getInstance().getAdDirector().getAudioFocusChangeListener(), AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED && !XappAds.getInstance().getAdDirector().isHasAudioFocus()) {
                //we do not have the audio focus we were requesting, cannot play the ad.
                XappAds.getInstance().getLogglyService().logE(PromptState.class.getName(), "334", 3010, "XappAds request for audiofocus was denied, cannot play ad at this time, try again later. Unable to play ad. AudioFocus Request failed.");
                adDirectorContext.adFailed = true;
                XappAds.getInstance().getNotificationCenter().postNotification(new Event(EventType.AD_ENDED, new Error(3010, "XappAds request for audiofocus was denied, cannot play ad at this time, try again later. ", "AUDIOREQUEST FAILED")));
                cancel();
            } else {
                // Example: getCloseTMM() of 8000 and an audio position of 3000 give a new timer of
                // 5000 ms.
                if (resumeCloseTimer) {
                    setCloseTimer(XappAds.getInstance().getXappViewManager().getCloseTMM() - adDirectorContext.getCurrentAd().getTellMeMoreAudio().getPosition()).start();
                }
                paused = false;
                // When resume() reports false, the audio is played again from the start, with a
                // fresh completion callback that goes straight to donePlaying.
                if (!adDirectorContext.getCurrentAd().getTellMeMoreAudio().resume()) {
                    adDirectorContext.getCurrentAd().getTellMeMoreAudio().playWithCompletion(new AdAudioCallback() {
                        @Override
                        public void onComplete(Void result) {
                            donePlaying();
                        }
                    });
                    adDirectorContext.getCurrentAd().getDiagnostics().setMoreInfoUtteranceAccepted(true);
                }

                // A close timer restarted above with the remaining time is not started again.
                if (!resumeCloseTimer && XappAds.getInstance().getXappViewManager().getCloseTMM() != -99) {
                    setClose();
                }
            }//end else
        }

    }

    @Override
    public void tearDownState() {
        // Cancelling here keeps a pending timer from posting DrawClose after the director has left
        // this state.
        if (closeTimer != null) {
            closeTimer.cancel();
        }
    }

    @Override
    public void handleEvent(Event event) {
        // Only these three view events are handled; all other events are ignored.
        if (event.getEventType() == EventType.AdViewCancelTapped) {
            // The cancellation details start with the current playback position and keep any
            // details already recorded on the result.
            handleCancelTapped("canceled from TellMeMoreState " + XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentPosition() + " milliseconds into adAudio. " + XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAdResult().getCancellationDetails(), "CANCEL_TOUCHED");
        } else if (event.getEventType() == EventType.AdViewSwiped) {
            handleAdViewSwiped();
        } else if (event.getEventType() == EventType.AdViewTapped) {
            handleAdViewTapped();
        }
    }

    private void handleAdViewSwiped() {
        // A swipe has no effect unless swipe-to-close is enabled in the view manager.
        if (XappAds.getInstance().getXappViewManager().isSwipeClose()) {
            adDirectorContext.getCurrentAdResult().setCanceled(true);
            adDirectorContext.getCurrentAdResult().setCancellationMethod("CANCEL_TOUCHED");
            // Details are only rewritten while an ad view exists, but the result is marked
            // canceled and cancel() runs either way.
            if (XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAdView() != null) {
                adDirectorContext.getCurrentAdResult().setCancellationDetails("canceled from TellMeMoreState with swipe " + XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentPosition() + " milliseconds into adAudio. " + XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAdResult().getCancellationDetails());
            }
            cancel();
        }
    }

    private void handleAdViewTapped() {
        // Click-through and cancel-on-touch are checked separately, so one tap can open the
        // browser and then also cancel the ad.
        if (XappAds.getInstance().getXappViewManager().isTellMeMoreClickThrough()) {
            XappAds.getInstance().startInAppBrowser(adDirectorContext.getCurrentAd().getTargetURL());
        }
        if (XappAds.getInstance().getXappViewManager().isCancelOnTouch()) {
            if (XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAdView() != null) {
                adDirectorContext.getCurrentAdResult().setCancellationDetails("canceled from TellMeMoreState " + XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentPosition() + " milliseconds into adAudio. with target url: " + adDirectorContext.getCurrentAd().getTargetURL() + " " + XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAdResult().getCancellationDetails());
            }
            cancel();
        }
    }

    @Override
    public void cancel() {
        // Set before the audio is stopped so the completion callback sees it.
        isCanceled = true;
        Logger.d(TellMeMoreState.class.getName(), "Canceling tell me more state.");
        if (!XappAds.getInstance().getXappStateManager().isUnitTest()) {
            if (adDirectorContext.getCurrentAd().getTellMeMoreAudio().isPlaying()) {
                adDirectorContext.getCurrentAd().getTellMeMoreAudio().stop();
            }
        }
        // Always ends in Unloading, even in unit-test mode or when no audio was playing.
        XappAds.getInstance().getAdDirector().changeState(StateType.Unloading);
    }

    /*Handle Close time for Ad based on two possibilities
      -TMM audio length
      -Close time in TMM
    */
    private void setClose() {
        // Example: 5000 with a 12000 ms audio starts a 5000 ms timer. 15000 with the same audio
        // starts none. 0 or a negative value posts DrawClose at once.
        int time = XappAds.getInstance().getXappViewManager().getCloseTMM();
        if(time > 0) {
            if (time < adDirectorContext.getCurrentAd().getTellMeMoreAudio().getDuration()) {
                setCloseTimer(time).start();
            }
        }
        else
        {
            XappAds.getInstance().getNotificationCenter().postNotification(new Event(EventType.DrawClose, null));
        }
    }

    private CountDownTimer setCloseTimer(int time) {

         // The interval equals the total time, so the empty onTick does nothing and onFinish is
         // the only step that matters. The timer is returned unstarted for the caller to start.
         closeTimer = new CountDownTimer(time, time) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        // DrawClose is posted only while a context and an ad view exist.
                        if(XappAds.getInstance().getXappViewManager().getCloseTMM() != -99) {
                            if (adDirectorContext != null && adDirectorContext.getCurrentAdView() != null) {
                                XappAds.getInstance().getNotificationCenter().postNotification(new Event(EventType.DrawClose, null));
                            }
                        }
                    }
                };


        return closeTimer;
        }
    }
