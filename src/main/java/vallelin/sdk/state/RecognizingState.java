/*
 * Waits for the speech recognizer's result after listening and turns it into the next state. A
 * phrase match sets the matched action, and anything else sets a FAIL action; both move to Action.
 * A timer task cancels the state if no result arrives within the configured server response
 * timeout, while taps, swipes and listening timeouts end the ad. While the state is paused, state
 * changes are held in pendingAction and made on resume.
 */
package vallelin.sdk.state;

import java.util.Timer;
import java.util.TimerTask;

import vallelin.sdk.AdView;
import vallelin.sdk.XappAds;
import vallelin.sdk.model.ActionType;
import vallelin.sdk.model.AdAction;
import vallelin.sdk.model.AdDisplayType;
import vallelin.sdk.model.AdResult;
import vallelin.sdk.model.Event;
import vallelin.sdk.model.EventType;
import vallelin.sdk.util.Logger;
import vallelin.sdk.vr.SpeechRecognizer;

public class RecognizingState extends AbstractState
{
    private static final String TAG = RecognizingState.class.getName();

    /**
     * While true, changeState records the target instead of switching, and isAdPlaying reports
     * false.
     */
    private boolean paused = false;
    private StateType nextState;
    /**
     * Set by changeState while paused, so that resume can apply pendingAction. A second change
     * while paused replaces the first target.
     */
    private boolean actionPending = false;
    private StateType pendingAction = null;
    private TimerTask recognitionTimeout;
    /**
     * One Timer per instance. scheduleTimeouts adds a task on every setupState; tearDownState
     * cancels the timer.
     */
    Timer timer = new Timer();

    public RecognizingState(AdDirectorContext adDirectorContext)
    {
        super(StateType.Recognizing, adDirectorContext);
    }

    @Override
    public void setupState()
    {
        paused = false;

        // The ad view is redrawn on the main thread only when it exists, the ad is not audio-only
        // and the microphone is not disabled.
        if (isUsingMicrophone())
        {
            final AdView adView = XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAdView();
            XappAds.getInstance().getXappThreadManager().getMainHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    adView.invalidate();
                }
            });
        }


        if (XappAds.getInstance().getAdDirector().isInterceptorPassThrough())
        {
            // Interceptor pass-through: clear the flag and post the stored results now.
            XappAds.getInstance().getAdDirector().setInterceptorPassThrough(false);
            XappAds.getInstance().getNotificationCenter().postNotification(XappAds.getInstance().getAdDirector().getResults());
        }
        
        // Armed after any pass-through results have been posted.
        scheduleTimeouts();
    }
    
    public boolean isUsingMicrophone()
    {
        return XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAdView() != null &&
                XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAd().getAdDisplayType() != AdDisplayType.AUDIO_ONLY &&
                !XappAds.getInstance().getXappViewManager().isDisableMicrophone();
    }

    @Override
    public boolean pause()
    {
        // Pausing only sets the flag and stops the busy cue. A result that arrives while paused is
        // still matched, but its state change is held until resume.
        paused = true;
        busyCueStop();
        return true;
    }

    @Override
    public void resume()
    {
        
        // A state change held during the pause is made now; otherwise only the flag is cleared.
        if (paused && actionPending)
        {
            paused = false;
            changeState(pendingAction);
        }
        else
        {
            paused = false;
        }
    }

    @Override
    public boolean isPaused()
    {
        return paused;
    }

    @Override
    public boolean isAdPlaying()
    {
        // Playing here means simply not paused.
        return !paused;
    }

    @Override
    public void tearDownState()
    {
        // The timeout is cancelled so a late task cannot cancel whatever state comes next, and
        // the timer's thread ends with it.
        XappAds.getInstance().getVoiceRecognitionManager().getSpeechRecognizer().reset();
        cancelTimeout();
        timer.cancel();
    }

    @Override
    public void handleEvent(Event event)
    {
        EventType eventType = event.getEventType();
        if (eventType == EventType.RECOGNITION_SUCCEEDED)
        {
            handleRecognitionSucceeded((SpeechRecognizer.RecognitionEvent) event);
        }
        else if (eventType == EventType.RECOGNITION_FAILED)
        {
            handleRecognitionFailed(event);
        }
        else if (eventType == EventType.AdViewSwiped)
        {
            handleAdSwiped();
        }
        else if (eventType == EventType.LISTENING_TIMED_OUT)
        {
            handleListeningTimedOut();
        }
        else if (eventType == EventType.AdViewCancelTapped)
        {
            handleAdViewCancelTapped();
        }
    }

    private void handleRecognitionSucceeded(SpeechRecognizer.RecognitionEvent results)
    {
    	
        // Stored on the director before matching, so that setupState can post them again when
        // interceptor pass-through is set; ResetState clears them.
        XappAds.getInstance().getAdDirector().setResults(results);
        handleRecognition(results);
    }

    private void handleRecognitionFailed(Event event)
    {
        Logger.i(TAG, "Recognition Failed");
        // The payload's text becomes the error message. Without a payload, the message is left
        // unchanged.
        if (event.getPayload() != null)
        {
            adDirectorContext.getCurrentAdResult().setErrorMessage(event.getPayload().toString());
        }
        adDirectorContext.setCurrentAction(new AdAction(ActionType.FAIL));
        changeState(StateType.Action);
    }

    private void handleAdSwiped()
    {
        if(XappAds.getInstance().getXappViewManager().isSwipeClose())
        {
            adDirectorContext.getCurrentAdResult().setCanceled(true);
            adDirectorContext.getCurrentAdResult().setCancellationMethod("CANCEL_TOUCHED");
            adDirectorContext.getCurrentAdResult().setCancellationDetails("canceled from RecognizingState with swipe");
            cancel();
        }
    }

    private void handleListeningTimedOut()
    {
        Logger.i(TAG, "Listening Timed Out");
        // Only the details are recorded here. The result is not marked canceled, and the state
        // moves straight to Unloading.
        adDirectorContext.getCurrentAdResult().setCancellationDetails("canceled from RecognizingState LISTENING TIMED OUT");
        changeState(StateType.Unloading);
    }

    private void handleAdViewCancelTapped()
    {
        // Acts only when the ad view currently shows its close control.
        if (adDirectorContext != null && adDirectorContext.getCurrentAdView() != null && adDirectorContext.getCurrentAdView().isClose())
        {
            Logger.d(TAG, "Close button pressed, canceling ad");
            adDirectorContext.getCurrentAdResult().setCanceled(true);
            adDirectorContext.getCurrentAdResult().setCancellationMethod("CANCEL_TOUCHED");
            adDirectorContext.getCurrentAdResult().setCancellationDetails("canceled from RecognizingState");
            cancel();
        }
    }

    private void handleRecognition(SpeechRecognizer.RecognitionEvent results)
    {
        // The timeout is stopped first so it cannot cancel the state while the action is being
        // chosen.
        cancelTimeout();
        // With no top sentence no action is tested, and the result is treated as a FAIL action.
        if (results.topSentence() != null)
        {
            String[] sentences = results.getSentences();
            int[] confidence   = results.getConfidences();

            // Actions are tested in the ad's order, and the first match wins; later actions are
            // not tested.
            for (AdAction action : adDirectorContext.getCurrentAd().getActions())
            {
                ActionType actionType = action.getActionType();
                Logger.d( TAG, "Testing phrases against action " + actionType.getName() + " | " + actionType.getPhrase());

				if (determineIfMatches(sentences, actionType, confidence))
				{
					adDirectorContext.setCurrentAction(action);
					adDirectorContext.getCurrentAdResult().setActionPhrase(actionType.getPhrase());
					
					doBuggyHackReportingBecauseIosIsDumb();
	
					changeState(StateType.Action);

					return;
				}
            }
        }

        adDirectorContext.setCurrentAction(new AdAction(ActionType.FAIL));
        changeState(StateType.Action);
    }

    /**
     * When a current result exists, marks the action as uttered in the diagnostics and clears the
     * result's touch-clicked flag; otherwise does nothing.
     */
    private void doBuggyHackReportingBecauseIosIsDumb()
    {

        AdResult result = XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAdResult();
        if (result != null)
        {
            XappAds.getInstance().getAdDirector().getAdDirectorContext().getDiagnostics().setActionUttered(true);
            XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAdResult().setTouchClicked(false);
        }
    }

    public boolean determineIfMatches(String[] sentences,ActionType actionType, int matchConfidence[]){
		// The exact phrase is tried first, then the homophones, then the keyword. Evaluation stops
		// at the first test that passes.
		return XappAds.getInstance().getHomophoneService().testResults(sentences, actionType.getPhrase(), matchConfidence) || 
				XappAds.getInstance().getHomophoneService().testResults(sentences, actionType.getHomophones(), matchConfidence) || 
				XappAds.getInstance().getHomophoneService().testResultsKey(sentences, actionType.getKeyword(), matchConfidence);
	}
	
    private void changeState(StateType nextState)
    {
        if (paused)
        {
            actionPending = true;
            pendingAction = nextState;
        }
        else
        {
            XappAds.getInstance().getAdDirector().changeState(nextState);
        }
    }

    public void scheduleTimeouts()
    {
        // Each call replaces the field with a new task, so cancelTimeout reaches only the latest
        // task.
        recognitionTimeout = new TimerTask()
        {
            @Override
            public void run()
            {
                RecognizingState.this.cancel();
            }
        };

        // The task runs on the timer's own thread after the configured number of milliseconds. For
        // example, 8000 cancels the state 8 s after setupState, unless handleRecognition or
        // tearDownState cancels the task first.
        timer.schedule(recognitionTimeout, XappAds.getInstance().getVoiceRecognitionManager().getXvrSpeechConfig().getMaxServerResponseTimeout().intValue());
    }

    public void cancelTimeout()
    {
        // Does nothing before the first schedule. Cancelling a task that has already run has no
        // further effect.
        if (recognitionTimeout != null)
        {
            recognitionTimeout.cancel();
        }
    }
}
