/*
 * Runs the speech recognizer and turns its events into state changes. When speech ends it moves to
 * Recognizing, and on a timeout it moves to Unloading. A recognition failure, a swipe with
 * swipe-to-close enabled or a close tap cancels the ad. Pausing cancels the recognizer unless the
 * view manager still has pause requests to ignore. A resume after a real pause cancels the whole
 * ad rather than starting to listen again.
 */
package vallelin.sdk.state;

import android.media.AudioManager;

import vallelin.sdk.XappAds;
import vallelin.sdk.model.Event;
import vallelin.sdk.model.EventType;
import vallelin.sdk.util.Logger;

/**
 * Listens for the user's speech through the speech recognizer.
 * Pausing cancels the recognizer; resuming afterwards cancels the ad.
 */
public class ListeningState extends AbstractState {
    private static final String TAG = ListeningState.class.getName();

    private boolean paused = false;
    private AudioManager audioManager;
    private long startTime;
    private long connected;

    public ListeningState(AdDirectorContext adDirectorContext) {
        super(StateType.Listening, adDirectorContext);
    }

    @Override
    public void setupState() {

        // Under unit tests the recognizer is never started and paused keeps its initial false.
        if (XappAds.getInstance().getXappStateManager().isUnitTest()) return;

        // The engine work is posted to the main thread, so setupState returns, and paused is set
        // to false, before listening actually begins.
        XappAds.getInstance().getXappThreadManager().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();

                try {
                    XappAds.getInstance().getVoiceRecognitionManager().getSpeechRecognizer().prepareEngine();

                    XappAds.getInstance().getVoiceRecognitionManager().getSpeechRecognizer().startListening();
                }
                catch (Throwable t) {
                    vallelin.sdk.model.Error.handle(3012, t);
                    handleRecognitionFailed();
                }
                // Logs how many milliseconds preparing and starting the engine took, at error
                // level.
                Logger.e(TAG, "ASR TIMER: " + (System.currentTimeMillis() - start));
            }
        });

        paused = false;
    }

    @Override
    public void tearDownState() {
    }


    @Override
    public boolean pause() {

        boolean result = true;
        // Each pending ignore count absorbs one pause: the count is reduced by one and false is
        // returned without touching the recognizer. With a count of 2, the first two pauses are
        // ignored and the third cancels the recognizer.
        if (XappAds.getInstance().getXappViewManager().getIgnorePause() > 0) {
            XappAds.getInstance().getXappViewManager().setIgnorePause(XappAds.getInstance().getXappViewManager().getIgnorePause() - 1);
            result = false;
        } else {
            // Cancel the recognition engine if we are paused.
            Logger.d(TAG, "Pausing listening state, resume cancels it.");
            XappAds.getInstance().getVoiceRecognitionManager().getSpeechRecognizer().cancel();
            paused = true;
        }

        return result;
    }

    @Override
    public void resume() {
        // Acts only after a pause that was not ignored. When the recognizer reports that it was
        // canceled, the cancel is repeated and the reason is written to the result. In every
        // paused case the ad is then canceled.
        if (paused) {
            if (XappAds.getInstance().getVoiceRecognitionManager().getSpeechRecognizer().isCanceled()) {
                XappAds.getInstance().getVoiceRecognitionManager().getSpeechRecognizer().cancel();
                adDirectorContext.getCurrentAdResult().setErrorMessage("LISTENING STATE CANCELED DUE TO OUTSIDE AUDIO REQUEST");
                adDirectorContext.getCurrentAdResult().setCancellationDetails("canceled from ListeningState");
            }

            Logger.d(TAG, "Canceling ad from listening state.");
            // paused is cleared before cancel, so a second resume does nothing.
            paused = false;
            cancel();
        }
    }


    @Override
    public boolean isPaused() {

        return paused;
    }

    @Override
    public boolean isAdPlaying() {
        return true;
    }

    @Override
    public void handleEvent(Event event) {

        // A null event is ignored, and so are event types not listed below, such as
        // RECOGNITION_STARTED or AdViewTapped.
        if (event == null) return;

        if (event.getEventType() == EventType.LISTENING_TIMED_OUT) {
            handleListeningTimedOut();
        } else if (event.getEventType() == EventType.SPEECH_ENDED) {
            handleSpeechEnded();
        } else if (event.getEventType() == EventType.AdViewSwiped) {
            handleAdSwiped();
        } else if (event.getEventType() == EventType.RECOGNITION_FAILED) {
            handleRecognitionFailed();
        } else if (event.getEventType() == EventType.AdViewCancelTapped) {
            handleAdViewCancelTapped();
        }
    }

    private void handleListeningTimedOut() {
        Logger.i(TAG, "Listening Timed Out");
        XappAds.getInstance().getAdDirector().changeState(StateType.Unloading);
    }

    private void handleSpeechEnded() {
        // busyCueStart runs before the state change, so it is called while this state is still the
        // active one.
        busyCueStart();
        XappAds.getInstance().getAdDirector().changeState(StateType.Recognizing);
    }

    private void handleAdSwiped() {
        // The result is marked as canceled by touch before cancel runs, so the cancellation
        // details are already set when the ad ends.
        if (XappAds.getInstance().getXappViewManager().isSwipeClose()) {
            adDirectorContext.getCurrentAdResult().setCanceled(true);
            adDirectorContext.getCurrentAdResult().setCancellationMethod("CANCEL_TOUCHED");
            adDirectorContext.getCurrentAdResult().setCancellationDetails("canceled from ListeningState with swipe");
            cancel();
        }
    }

    private void handleRecognitionFailed() {
        Logger.d(TAG, "Recognition Failed, canceling ad");
        cancel();
    }

    private void handleAdViewCancelTapped() {
        // A close tap counts only when a view is attached and reports isClose; otherwise the tap
        // is ignored.
        if (adDirectorContext != null &&
            adDirectorContext.getCurrentAdView() != null &&
            adDirectorContext.getCurrentAdView().isClose())
        {
            Logger.d(TAG, "Close button pressed, canceling ad");
            adDirectorContext.getCurrentAdResult().setCanceled(true);
            adDirectorContext.getCurrentAdResult().setCancellationMethod("CANCEL_TOUCHED");
            adDirectorContext.getCurrentAdResult().setCancellationDetails("canceled from ListeningState");
            cancel();
        }
    }
}
