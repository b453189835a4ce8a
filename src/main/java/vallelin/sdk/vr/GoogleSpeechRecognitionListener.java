package vallelin.sdk.vr;

import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import vallelin.sdk.XappAds;
import vallelin.sdk.callbacks.ICallback;
import vallelin.sdk.model.Event;
import vallelin.sdk.model.EventType;
import vallelin.sdk.state.StateType;
import vallelin.sdk.util.Logger;

/**
 * Listener for Google ASR.
 */
public class GoogleSpeechRecognitionListener implements RecognitionListener
{
    String TAG = "XAPP SpeechRecognitionListener";

    GoogleSpeechRecognizer speechRecognizer;
    private Long startTime;
    boolean speechReady = false;

    /**
     * Sets the recognizer this listener reports back to.
     * @param speechRecognizer The Google recognizer that owns this listener.
     */
    public void setSpeechRecognizer(final GoogleSpeechRecognizer speechRecognizer) {
        this.speechRecognizer = speechRecognizer;
    }

    /**
     * On ready for speech, if we are running a unit test, blow out of here,
     * otherwise check to see if we have a volume level callback, and auto fire
     * it. onRmsChanged should continue firing thereafter if necessary.
     * @param params Params sent.
     */
    public void onReadyForSpeech(Bundle params)
    {
        // In unit-test mode the director moves to Unloading and returns at once. No tone plays,
        // speechReady stays false and the recognizer is not marked listening.
        if(XappAds.getInstance().getXappStateManager().isUnitTest()) {
            XappAds.getInstance().getAdDirector().changeState(StateType.Unloading);
            return;
        }

        // The tone plays before speechReady is set, so RMS updates that arrive while it plays are
        // not forwarded. This callback's thread waits until the tone completes or fails.
        blockAndPlayQueueTone();

        speechReady = true;

        speechRecognizer.listening = true;
        Logger.i(TAG, "onReadyForSpeech");
        // Before this line the field holds the start timestamp that startListening stamped. After
        // it, it holds the elapsed delay: stamped at 1,000,500 and ready at 1,001,200 gives 700
        // ms.
        speechRecognizer.lastInitializationTime = System.currentTimeMillis() - speechRecognizer.lastInitializationTime ;

        // If there is a callback set, activate it.
        if(null != XappAds.getInstance().getXappViewManager().getVolumeLevelCallback()) {
            XappAds.getInstance().getXappViewManager().getVolumeLevelCallback().start();
        }

        // The delay is recorded as action time once more-info was uttered, otherwise as prompt
        // time.
        if (null !=  XappAds.getInstance().getAdDirector().getAdDirectorContext() &&
                null != XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAdResult()) {
            if (XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAdResult().isMoreInfoUttered()) {
                XappAds.getInstance().getAdDirector().getAdDirectorContext().getDiagnostics().setActionNuanceInitializationTime(speechRecognizer.lastInitializationTime);
            } else {
                XappAds.getInstance().getAdDirector().getAdDirectorContext().getDiagnostics().setPromptNuanceInitializationTime(speechRecognizer.lastInitializationTime);
            }
        }
    }

    /**
     * Plays the start tone and blocks until it has finished or failed.
     */
    public void blockAndPlayQueueTone() {
        // first unmute the system streams, if necessary.
        speechRecognizer.unMuteStreams();
        // make sure we play the queue tone
        final CountDownLatch playToneLatch = new CountDownLatch(1);
        // The calling thread is parked in await below, so playback is started from another thread.
        XappAds.getInstance().getXappThreadManager().runInBackground(new Runnable() {
            @Override
            public void run() {
                XappAds.getInstance().getDefaultResourceService().getStartAudio().playWithCompletion(new ICallback<Void>() {
                    @Override
                    public void onComplete(Void response) {
                        // Both completion and error release the latch, so a failed tone does not
                        // block listening.
                        playToneLatch.countDown();
                    }

                    @Override
                    public void onError(vallelin.sdk.model.Error error) {
                        playToneLatch.countDown();
                    }
                });
            }
        });

        // wait for the response to return.
        try {
            // There is no timeout here. The wait ends only after one of the callbacks, or on
            // interrupt; an interrupt is kept on the thread and the method returns without the tone
            // having finished.
            playToneLatch.await();
        } catch (Exception ignored) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onBeginningOfSpeech() {
        Logger.i(TAG, "onBeginningOfSpeech");
    }

    /**
     * Rather than updating the view, send out an RMS change notification so that the
     * consumer can update his or her view as necessary.
     * @param rmsdB The RMS value...

     */
    @Override
    public void onRmsChanged(float rmsdB) {
        // Scales to 100·log10: rmsdB 10 gives 100 and rmsdB 2 gives about 30.1. Only negative
        // input is set to 0 on the next line. An rmsdB of 0 still gives -Infinity, and values
        // between 0 and 1 give negative levels.
        double adjustedVol = 100.0 * Math.log10(rmsdB);
        adjustedVol = rmsdB < 0 ? 0.0 : adjustedVol;
        Logger.v(TAG, "Adjusted volume level: " + adjustedVol + ". RMSDB: "+rmsdB);

        // Only forwarded between onReadyForSpeech and cleanUpState, which clears speechReady.
        if (speechReady && null != XappAds.getInstance().getXappViewManager().getVolumeLevelCallback())
        {
            XappAds.getInstance().getXappViewManager().getVolumeLevelCallback().onRmsChanged(rmsdB, (float)adjustedVol);
        }
    }

    public void onBufferReceived(byte[] buffer) {
        Logger.v(TAG, "onBufferReceived: " + buffer);
    }

    /**
     * On end of speech, clean up state and, unless the listening timed out,
     * stop listening and start timing the recognition.
     * @post set recognizing to true.
     */
    @Override
    public void onEndOfSpeech() {
        // Clears speechReady and unmutes before anything else, even when listening already timed
        // out.
        cleanUpState();
        if(!speechRecognizer.timedOut){
            if (null != speechRecognizer.timeoutTimer)
                speechRecognizer.timeoutTimer.cancel();
            Logger.i(TAG, "onEndofSpeech");
            // handleResults subtracts this from the current time, so it must be set before results
            // arrive.
            startTime = System.currentTimeMillis();
            speechRecognizer.currentRecognizer.stopListening();
            speechRecognizer.recognizing = true;
        }
    }



    /**
     * Codes 1 to 9 follow the android.speech.SpeechRecognizer ERROR_ constants. onError looks them
     * up by position with values()[error-1], so declaration order must match the codes. The code
     * field is not used for the lookup.
     */
    private enum RecognitionError {
        NETWORK_TIMEOUT("ERROR_NETWORK_TIMEOUT", 1),
        NETWORK_ERROR("ERROR_NETWORK", 2),
        AUDIO_ERROR("ERROR_ADUIO", 3),
        SERVER_ERROR("ERROR_SERVER", 4),
        ERROR_CLIENT("ERROR_CLIENT", 5),
        SPEECH_TIMEOUT("ERROR_SPEECH_TIMEOUT", 6),
        NO_MATCH("ERROR_NO_MATCH", 7),
        RECOGNIZER_BUSY("ERROR_RECOGNIZER_BUSY", 8),
        INSUFFICIENT_PERMISSIONS("ERROR_INSUFFICIENT_PERMISSIONS", 9);

        private final int code;
        private final String message;

        RecognitionError(String msg, int val) {
            message = msg;
            code = val;
        }
    }

    /**
     * Log the error, record it on the current ad result unless it is a
     * no-match or speech timeout, and post a listening timed out event.
     * @param error The error to handle.
     */
    @Override
    public void onError(int error)
    {
        cleanUpState();
        Log.e("ValleLin GSR", "WE GOT AN ERROR IN OUR LISTENER");
        // The volume callback is ended only when the microphone is disabled.
        if (XappAds.getInstance().getXappViewManager().isDisableMicrophone() &&
                null != XappAds.getInstance().getXappViewManager().getVolumeLevelCallback()){
            Log.e("ValleLin GSR", "ENDING VOLUMECALLBACK");
            XappAds.getInstance().getXappViewManager().getVolumeLevelCallback().end();
        }

        String errorMessage;
        // Accepts 1 to 9 inclusive: error 7 maps to values()[6], ERROR_NO_MATCH. Zero, negative
        // and larger codes become "unknown".
        if(error > 0 && error < 10){
            errorMessage = RecognitionError.values()[error-1].message;
        } else {
            errorMessage="unknown";
        }
        // Compared by message text, so renaming a message changes which errors get reported.
        // No-match and speech timeout skip only the logging and the ad result error; they still
        // end the session and post the event below.
        if(!errorMessage.equals("ERROR_NO_MATCH") && !errorMessage.equals("ERROR_SPEECH_TIMEOUT")){
            XappAds.getInstance().getLogglyService().logE(TAG, "248", 3012, "Speech Recognition failed. " + errorMessage);
            // Swallows failures such as a missing director context or current ad result.
            try {
                XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAdResult().setErrorMessage(TAG + " " + errorMessage + " " + error);
                XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAdResult().setErrorCode(3012);
            } catch (Exception ignored) {
            }
        }
        speechRecognizer.onDone();
        // Every error, including unknown codes, posts LISTENING_TIMED_OUT with the raw code as
        // payload.
        XappAds.getInstance().getNotificationCenter().postNotification(new Event(EventType.LISTENING_TIMED_OUT, error));
    }

    /**
     * On results just calls handleResults, and sets it to final.
     * @param results The results for receiving.
     */
    @Override
    public void onResults(Bundle results)
    {
        handleResults(results, true /* is final */);
    }

    /**
     * On partial results, handle the results and mark them as not final.
     * @param partialResults The partial results bundle.
     */
    @Override
    public void onPartialResults(Bundle partialResults)
    {
        handleResults(partialResults, false /* partial results, not final. */);
    }

    public void onEvent(int eventType, Bundle params) {

    }

    /**
     * Clean up any state that needs cleaning.
     */
    public void cleanUpState()
    {
        // This is called from onEndOfSpeech, onError and handleResults. One session can therefore
        // post SPEECH_ENDED more than once, for example at end of speech and again on results.
        XappAds.getInstance().getNotificationCenter().postNotification(new Event(EventType.SPEECH_ENDED, null));
        speechReady = false;
        speechRecognizer.unMuteStreams();
    }

    /**
     * Records timings and utterances in the diagnostics and the current ad result,
     * then posts the recognition event.
     * @param results The results bundle we get returned.
     * @param isComplete Whether these are the final results.
     */
    public void handleResults(Bundle results, boolean isComplete) {

        cleanUpState();
        Log.e("ValleLin GSR", "We got results bra");

        if (null != XappAds.getInstance().getAdDirector().getAdDirectorContext() &&
                null != XappAds.getInstance().getAdDirector().getAdDirectorContext().getDiagnostics()) {
            // Timing goes to prompt or action depending on whether more-info was already uttered.
            if (!XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAdResult().isMoreInfoUttered()) {
                XappAds.getInstance().getAdDirector().getAdDirectorContext().getDiagnostics().setPromptNuanceRecognitionTime(System.currentTimeMillis() - startTime);
            } else {
                XappAds.getInstance().getAdDirector().getAdDirectorContext().getDiagnostics().setActionNuanceRecognitionTime(System.currentTimeMillis() - startTime);
            }
        }

        if (XappAds.getInstance().getXappViewManager().isDisableMicrophone() && null != XappAds.getInstance().getXappViewManager().getVolumeLevelCallback()) {
            XappAds.getInstance().getXappViewManager().getVolumeLevelCallback().end();
        }

        // Cancels the listening timeout before the results are read.
        speechRecognizer.onDone();
        // These keys are the values of SpeechRecognizer.RESULTS_RECOGNITION and CONFIDENCE_SCORES.
        ArrayList<String> data = results.getStringArrayList("results_recognition");
        String[] sentences = new String[data.size()];
        float[] confidences = results.getFloatArray("confidence_scores");
        int[] scores = new int[data.size()];
        for (int i = 0; i < data.size(); i++) {
            sentences[i] = data.get(i);
            Logger.d(TAG, "recognized: " + sentences[i]);

            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2 && null != confidences) {
                // Confidence runs 0.0 to 1.0 and is truncated to a percentage: 0.879 gives 87.
                // Below API 14, or when the recognizer gives no scores, -99 marks a missing score.
                scores[i] = (int)(100 * confidences[i]);
            } else {
                scores[i] = -99;
            }
        }

        if (null != XappAds.getInstance().getAdDirector().getAdDirectorContext() &&
                null != XappAds.getInstance().getAdDirector().getAdDirectorContext().getDiagnostics() &&
                null != XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAdResult() &&
                sentences.length > 0) {
            // Only final results record a confidence, always that of the first entry. An empty
            // result list records nothing here.
            if (isComplete) {
                XappAds.getInstance().getAdDirector().getAdDirectorContext().getDiagnostics().setConfidence(scores[0]);
            }
            // The first result, when tell-me-more audio exists, is stored as the more-info
            // utterance and sets the flag; later results go to action. Partial results take this
            // path too, so the first partial result can set the flag.
            if (!XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAdResult().isMoreInfoUttered() && null != XappAds.getInstance().getAdDirector().currentAd().getTellMeMoreAudio()) {
                XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAdResult().setMoreInfoUttered(true);
                XappAds.getInstance().getAdDirector().getAdDirectorContext().getDiagnostics().setMoreInfoUtterance(sentences[0]);
                XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAdResult().setMoreInfoUtterances(sentences);
            } else {
                XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAdResult().setActionUtterances(sentences);
                XappAds.getInstance().getAdDirector().getAdDirectorContext().getDiagnostics().setActionUtterance(sentences[0]);
                XappAds.getInstance().getAdDirector().getAdDirectorContext().getDiagnostics().setActionUttered(Boolean.TRUE);
            }
        }

        // Elapsed time is measured from startTime, set in onEndOfSpeech. sttEvent is non-null only
        // while this event is handed to the director and posted.
        speechRecognizer.sttEvent = new SpeechRecognizer.RecognitionEvent(sentences, scores, System.currentTimeMillis() - startTime);
        XappAds.getInstance().getAdDirector().setResults(speechRecognizer.sttEvent);
        XappAds.getInstance().getNotificationCenter().postNotification(speechRecognizer.sttEvent);

        // Consume the event
        speechRecognizer.sttEvent = null;
    }
}
