package vallelin.sdk.state;

import android.media.AudioManager;

import java.util.ArrayList;

import vallelin.sdk.AdQueue;
import vallelin.sdk.AdView;
import vallelin.sdk.Advertisement;
import vallelin.sdk.XappAds;
import vallelin.sdk.callbacks.INotificationCallback;
import vallelin.sdk.listeners.XappAdsStateChangeListener;
import vallelin.sdk.model.Event;
import vallelin.sdk.model.EventType;
import vallelin.sdk.util.ExceptionUtil;
import vallelin.sdk.util.Logger;
import vallelin.sdk.vr.SpeechRecognizer;

/**
 * <p/>
 * The AdDirector drives advertisement playback through its states.
 * It forwards notification events to the active state, reacts to audio
 * focus changes and notifies registered listeners of state changes.
 * <p/>
 * An advertisement is only started when no other advertisement is
 * presented; otherwise the request is logged and ignored.
 */
public class AdDirector {
    /**
     * Focus handling below turns on four flags: resume, ignoreAudioFocusRequest, resumeAfterCall
     * and hasAudioFocus.
     */
    private static final String TAG = AdDirector.class.getName();

    private AbstractState state;
    /**
     * Set when a focus loss hits a state that was not paused. The next AUDIOFOCUS_GAIN reads it
     * and then always clears it.
     */
    private boolean resume = false;
    /**
     * While true, transient loss, gain and permanent loss only log and change nothing else.
     */
    private boolean ignoreAudioFocusRequest = false;
    private SpeechRecognizer.RecognitionEvent results = null;
	private boolean interceptorPassThrough = false;
    private AdQueue queue = new AdQueue();
    private ArrayList<XappAdsStateChangeListener> stateChangeListeners = new ArrayList<>();
    /**
     * Becomes true only on AUDIOFOCUS_GAIN and false only on AUDIOFOCUS_LOSS.
     */
    private boolean hasAudioFocus = false;

    // whenever the audio focus is lost we will pause and set resume
    // and if the loss is permanent, we abandon the audio focus.

    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // Every focus change is dropped while a CallState reports an active call. The
                    // cast is reached only when the state type is Call, because || short-circuits.
                    if (state.getStateType() != StateType.Call || !((CallState) state).isInCall()) {

                        // The label is used only in the log line, and unmapped codes log an
                        // empty label.
                        String focus = "";
                        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                            focus = "AUDIOFOCUS_GAIN";
                        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) {
                            focus = "AUDIOFOCUS_GAIN_TRANSIENT";
                        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) {
                            focus = "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK";
                        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE) {
                            focus = "AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE";
                        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                            focus = "AUDIOFOCUS_LOSS";
                        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                            focus = "AUDIOFOCUS_LOSS_TRANSIENT";
                        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                            focus = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                        }

                        Logger.d(TAG, "AUDIOFOCUS change: " + focusChange + " : " + focus);

                        // The flag is read before pausing, so only a state that this loss actually
                        // interrupts gets resumed on regain.
                        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                            if (ignoreAudioFocusRequest) {
                                Logger.d(TAG, "Ignoring audio focus request, googleASR request");
                            } else {
                                Logger.i(TAG, "AUDIOFOCUS_LOSS_TRANSIENT - Pause: " + state.getStateType());

                                // PAUSE THE ADVERTISEMENT STATE.
                                if (!state.isPaused()) {
                                    resume = true;
                                } else {
                                    resume = false;
                                }

                                Logger.d(TAG, "Pausing state: " + state.stateType + ". Resume: " + resume);
                                pauseAdvertisement();
                            }
                        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                            Logger.i(TAG, "AUDIOFOCUS_GAIN - state: " + state.getStateType()
                                    + ". Resume: " + resume
                                    + ". A2DP: " + XappAds.getInstance().getAudioManager().isBluetoothA2dpOn()
                                    + ". Host audio Mode: " + XappAds.getInstance().getXappStateManager().getAudioMode()
                                    + ". Audio Mode: " + XappAds.getInstance().getAudioManager().getMode());


                            if (!ignoreAudioFocusRequest) {

                                hasAudioFocus = true;
                                // The Call state can only get here once it no longer reports an
                                // active call (see the guard above). The ad then unloads before
                                // anything is resumed.
                                if (state.getStateType() == StateType.Call) {
                                    changeState(StateType.Unloading);
                                }
                                
                                // A pending resume-after-call takes precedence. It resumes
                                // whatever state is current, which is Unloading if the step above
                                // ran. The else branch resumes only a state paused by a focus
                                // loss.
                                if (resumeAfterCall) {
                                    AdDirector.this.resumeAdvertisement();
                                    resumeAfterCall = false;
                                } else {
                                    if (resume && state.isPaused()) {
                                        Logger.d(TAG, "Resuming state: " + getState());
                                        state.resume();
                                    }
                                    resume = false;
                                }
                            }
                        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                            Logger.i(TAG, "AUDIOFOCUS_LOSS: " + state.getStateType());

                            if (!ignoreAudioFocusRequest) {
                                // PAUSE THE ADVERTISEMENT STATE. As above, the flag is read before pausing.
                                if (!state.isPaused()) {
                                    resume = true;
                                } else {
                                    resume = false;
                                }
                                pauseAdvertisement();
                                // On permanent loss focus is abandoned, so it has to be requested
                                // again before a later gain arrives.
                                XappAds.getInstance().getAudioManager().abandonAudioFocus(audioFocusChangeListener);
                                hasAudioFocus = false;
                            }
                        }
                        // Default does nothing.
                    }
                }
            };

    private AdDirectorContext adDirectorContext;
    /**
     * Set from outside; the next AUDIOFOCUS_GAIN consumes and clears it.
     */
    private boolean resumeAfterCall = false;


    public AdDirector() {
        adDirectorContext = new AdDirectorContext();
        // Starting in Reset means state is never null after construction, which every accessor
        // below relies on.
        changeState(StateType.Reset);

        INotificationCallback notificationCallback = new INotificationCallback() {
            @Override
            public void onNotification(String eventType, Object payload) {
                // This is called with whatever state is current when the event arrives. The
                // payload must be an Event, or the cast throws.
                state.handleEvent((Event) payload);
            }
        };


        // Only these event types ever reach a state's handleEvent.
        XappAds.getInstance().getNotificationCenter().addObserver(this, EventType.RECOGNITION_FAILED, notificationCallback);
        XappAds.getInstance().getNotificationCenter().addObserver(this, EventType.RECOGNITION_STARTED, notificationCallback);
        XappAds.getInstance().getNotificationCenter().addObserver(this, EventType.RECOGNITION_SUCCEEDED, notificationCallback);
        XappAds.getInstance().getNotificationCenter().addObserver(this, EventType.LISTENING_TIMED_OUT, notificationCallback);
        XappAds.getInstance().getNotificationCenter().addObserver(this, EventType.SPEECH_ENDED, notificationCallback);
        XappAds.getInstance().getNotificationCenter().addObserver(this, EventType.AdViewSwiped, notificationCallback);
        XappAds.getInstance().getNotificationCenter().addObserver(this, EventType.AdViewTapped, notificationCallback);
        XappAds.getInstance().getNotificationCenter().addObserver(this, EventType.AdViewCancelTapped, notificationCallback);
        XappAds.getInstance().getNotificationCenter().addObserver(this, EventType.AUDIO_STARTED, notificationCallback);
    }

    /**
     * Play a single advertisement immediately.
     * The advertisement is removed from the AdQueue and played,
     * unless another advertisement is already presented.
     *
     * @param adView The view to display the ad on.
     * @param advertisement an advertisement waiting to be displayed.
     */
    public void playAdvertisement(AdView adView, Advertisement advertisement) {

        // Starts only from Reset. Otherwise the request is logged and the queue is left untouched.
        if (!isAdPresented()) {
            queue.remove(advertisement);
            adDirectorContext.initialize(advertisement, adView);
            // Prompt is created after the context holds the ad and view, because states read the
            // context in setupState.
            changeState(StateType.Prompt);
        } else {
            ExceptionUtil.logError(AdDirector.class, "Advertisement already in playback, cannot start another. ");
        }
    }

    /**
     * The engine where state changes take place.
     *
     * @param newStateType the state to change to.
     */
    public void changeState(StateType newStateType) {

        // Null only for the first change, made from the constructor.
        StateType oldState = null;

        try {
            if (state != null) {
                oldState = state.getStateType();
            }

            changeStateImpl(newStateType);
            // Listeners hear of a change before the new state's setupState runs, which may itself
            // change state. A throw while building the state skips notification.
            notifyStateListenersOfStateChange(oldState, newStateType);
            // Establish the state.
            state.setupState();
        }
        catch(Exception e) {
            // Any failure, including an unhandled state type, cancels the current ad through the
            // singleton's director.
            ExceptionUtil.logError(AdDirector.class, e);
            // A programmatic failure has occurred.  Cancel active ad, if any.
            XappAds.getInstance().getAdDirector().cancelAdvertisement();
        }
    }

    /**
     * The old state is torn down before the new one is built. state already points to the new
     * state when changeState runs its setupState, so events arriving during setup reach it.
     */
    private void changeStateImpl(StateType newStateType) {
        if (state != null) {
            // Teardown the current state.
            state.tearDownState();
        }

        switch (newStateType) {
            case Action:
                state = new ActionState(adDirectorContext);
                break;
            case Call:
                state = new CallState(adDirectorContext);
                break;
            case Listening:
                state = new ListeningState(adDirectorContext);
                break;
            case Prompt:
                state = new PromptState(adDirectorContext);
                break;
            case Recognizing:
                state = new RecognizingState(adDirectorContext);
                break;
            case Reset:
                state = new ResetState(adDirectorContext);
                break;
            case TellMeMore:
                state = new TellMeMoreState(adDirectorContext);
                break;
            case Unloading:
                state = new UnloadingState(adDirectorContext);
                break;
            case CustomAction:
                state = new CustomActionState(adDirectorContext);
                break;
            default:
                // Reached by any StateType without a case. The exception is caught in changeState.
                XappAds.getInstance().getLogglyService().logE(AdDirector.class.getName(), "237", 3000,
                    "Internal logic error. No handler for state: " + newStateType.toString());
                throw ExceptionUtil.throwRuntime(AdDirector.class, "No handler for state: " + newStateType.toString());
        }

    }

    /**
     * Pause the active advertisement.
     *
     * @return true if the advertisement was paused, else false.
     */
    public boolean pauseAdvertisement() {
        Logger.d(TAG, "Pause advertisement");
        // CallState always returns true. ListeningState returns false when it consumes an
        // ignore-pause count.
        return state.pause();
    }

    /**
     * resume an advertisement that's been paused.
     */
    public void resumeAdvertisement() {
        Logger.d(TAG, "Resume advertisement");
        state.resume();
    }

    /**
     * Cancel the active advertisement.
     *
     */
    public void cancelAdvertisement() {
        // If no ad is current, this does nothing and returns false.
        cancelAdvertisement(currentAd());
    }

    /**
     * Cancel a specific advertisement.  Only provide this advertisement
     * if it's currently playing, the active advertisement is the only one
     * canceled.
     *
     * @param ad advertisement to cancel.
     */
    public boolean cancelAdvertisement(Advertisement ad) {
        if (ad == null) {
            return false;
        }

        if(XappAds.getInstance().getAdDirector().getAdDirectorContext() != null) {
            if(XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAdResult() != null) {
                XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAdResult().setErrorMessage("Advertisement cancel requested. ");
                // Error code 3015 marks a programmatic cancel request.
                XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAdResult().setErrorCode(3015);
            }
        }


        adDirectorContext.getCurrentAdResult().setCanceled(true);
        adDirectorContext.getCurrentAdResult().setCancellationMethod("CANCEL_PROGRAMMATIC");


        // The state is cancelled first. The return value says only whether the ad was still
        // queued, and an ad started through playAdvertisement was already removed.
        state.cancel();
        return queue.remove(ad);
    }

    /**
     * Tells whether the advertisement is playing.
     *
     * @return true if playing, else false.
     */
    public boolean isPlayingAdvertisement() {
        // CallState and CustomActionState never report paused, so this is always true in those
        // states.
        return  !state.isPaused();
    }

    /**
     * Tells whether the advertisement is running, or has yet to complete.
     * @return true if running, else false.
     */
    public boolean isAdRunning() {
        // Same test as isAdPresented: any state other than Reset.
        return state.getStateType() != StateType.Reset;
    }

    /**
     * Replaces isAdPresented()
     * Tells whether the advertisement is playing.
     *
     * @return true if ad is playing, else false.
     */
    public boolean isAdPlaying() {
        // The state is only consulted outside Reset.
        return isAdPresented() && state.isAdPlaying();
    }

    /**
     * Determines whether an advertisement is currently presented
     * on the device for playback or otherwise.
     *
     * @return true if there is an active advertisement, else false.
     */
    @Deprecated
    public boolean isAdPresented() {
        return state.getStateType() != StateType.Reset;
    }

    /**
     * Get the currently playing advertisement.
     *
     * @return the current advertisement, or null.
     */
    public Advertisement currentAd() {
        return adDirectorContext.getCurrentAd();
    }

    /**
     * Get the ad queue.
     *
     * @return the ad queue.
     */
    public AdQueue getQueue() {
        return queue;
    }

    /**
     * Tells if an advertisement is ready to be played.
     *
     * @return true if another advertisement is ready to be played, else false.
     */
    public boolean adAvailable() {
        return queue.available();
    }

    /**
     * Get the first advertisement in the queue
     *
     * @return the first advertisement, or null if none.
     */
    public Advertisement firstAd() {
        return queue.first();
    }

    /**
     * Get the state type for the present ad state and advertisement.
     *
     * @return the current state type.
     */
    public StateType getStateType() {
        return state.stateType;
    }


    /**
     * Get the state for the present ad state.
     *
     * @return the current state.
     */
    public AbstractState getState() {
        return state;
    }


    /**
     * Get the audio focus change listener.
     *
     * @return audio focus change listener.
     */
    public AudioManager.OnAudioFocusChangeListener getAudioFocusChangeListener() {
        return audioFocusChangeListener;
    }

    /**
     * Get the Ad Director's current context.
     *
     * @return the player's current context.
     */
    public AdDirectorContext getAdDirectorContext() {
        return adDirectorContext;
    }

    /**
     * Set the most recent result from speech recognition engine.
     */
    public void setResults(SpeechRecognizer.RecognitionEvent results) {
        this.results = results;
    }

    /**
     * Get the most recent set of recognition results.
     *
     * @return the last of the recognition results.
     */
    public SpeechRecognizer.RecognitionEvent getResults() {
        return results;
    }

    /**
     * Set whether audio focus changes should be ignored.
     */
    public void setIgnoreAudioFocusRequest(boolean ignore) {
        this.ignoreAudioFocusRequest = ignore;
    }

    /**
     * Register a StateChangeListener to be notified when state changes occur.
     *
     * @param listener the state change listening to register.
     */
    public void registerStateChangeListener(final XappAdsStateChangeListener listener) {
        // Duplicates are ignored, so each listener is notified once per change.
        if ( !stateChangeListeners.contains(listener)) {
            stateChangeListeners.add(listener);
        }
    }

    /**
     * Unregister a StateListener (will no longer be notified)
     *
     * @param listener the listener to unregister.
     */
    public void unregisterStateChangeListener(XappAdsStateChangeListener listener) {
        if ( stateChangeListeners.contains(listener)) {
            stateChangeListeners.remove(listener);
        }
    }

    /**
     * Notify the listeners of the state changes.
     * Note that this method is called from the changeState()
     * method, which itself first tears down the present state, and then
     * sets in the new one, notifies, and THEN sets it up.
     *
     * @param oldState the old state type. This may be null.
     * @param newState the new state type.
     */
    public void notifyStateListenersOfStateChange(final StateType oldState, final StateType newState) {
        // Listeners run later on the main thread. Old and new types are captured now, but
        // currentAd and the result are read when the runnable runs and may reflect a later change.
        for (final XappAdsStateChangeListener listener : stateChangeListeners) {
            XappAds.getInstance().getXappThreadManager().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onStateChange(oldState, newState, currentAd(), XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAdResult());
                }
            });
        }
    }

    /**
     * get the interceptor pass through flag.
     *
     * @return the interceptor pass through flag.
     */
    public boolean isInterceptorPassThrough() {
        return interceptorPassThrough;
    }

    /**
     * Set the interceptor pass through flag.
     *
     * @param interceptorPassThrough true or false.
     */
    public void setInterceptorPassThrough(boolean interceptorPassThrough) {
        this.interceptorPassThrough = interceptorPassThrough;
    }

    /**
     * Consumed by the next AUDIOFOCUS_GAIN, which resumes the current state and clears it.
     */
    public void setResumeAfterCall(boolean resumeAfterCall) {
        this.resumeAfterCall = resumeAfterCall;
    }

    public boolean isHasAudioFocus() {
        return hasAudioFocus;
    }

    public boolean isPaused() {
        return this.state.isPaused();
    }
}
