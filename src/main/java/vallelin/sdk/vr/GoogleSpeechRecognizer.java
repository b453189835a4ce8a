package vallelin.sdk.vr;

import android.content.Intent;
import android.media.AudioManager;
import android.os.CountDownTimer;
import android.speech.RecognizerIntent;

import vallelin.sdk.XappAds;
import vallelin.sdk.model.SampleRate;
import vallelin.sdk.state.StateType;
import vallelin.sdk.util.Logger;

/**
 * Implementation of the speech recognition engine for the default Google voice
 * recognition.
 *
 * Creates a listener that receives the VR callbacks.
 */
public class GoogleSpeechRecognizer extends SpeechRecognizer
{
    private static final String TAG = GoogleSpeechRecognizer.class.getName();

    public android.speech.SpeechRecognizer currentRecognizer = null;
    public boolean recognizing = false;
    public boolean listening = false;
    public boolean timedOut = false;
    public SpeechRecognizer.RecognitionEvent sttEvent = null;
    public CountDownTimer timeoutTimer;

    /**
     * Simple constructor with overridden types of the sample rate and listening timeout.
     * @param sampleRate Overridden audio sample rate.
     * @param timeout Timeout for when to stop listening.
     */
    public GoogleSpeechRecognizer(final SampleRate sampleRate, final int timeout)
    {
        super(sampleRate, timeout);

        Logger.d(TAG, "listening timeout period: " + timeout + " ms.");
        timeoutPeriod = timeout;

        // The tick interval equals the whole period, so only onFinish matters. With 6000 ms,
        // listening is abandoned 6 s after the timer starts.
        timeoutTimer = new CountDownTimer(timeout, timeout) {
            public void onTick(long millisUntilFinished) {
                // do nothing
            }
            public void onFinish() {
                cancel();
                // On expiry the director moves to Unloading. The Android recognizer is not stopped
                // here.
                XappAds.getInstance().getAdDirector().changeState(StateType.Unloading);
            }
        };
    }

    /**
     * Cancels the timeout timer if it exists.
     */
    public void onDone() {
        // Only the timer is cancelled; the Android recognizer keeps whatever state it has.
        if (null != timeoutTimer) {
            timeoutTimer.cancel();
        }
    }

    /**
     * Cancel the google recognizer immediately.
     */
    public void cancel()
    {
        if (null != timeoutTimer) {
            timeoutTimer.cancel();
        }
        if (null != currentRecognizer) {
            currentRecognizer.cancel();
        }
    }

    /**
     * Not implemented.
     *
     * @return False.
     */
    public boolean isCanceled()
    {
        return false;
    }


    /**
     * Destroy the recognizer. Be careful to make sure
     * cancel has been called before this is called. This will
     * be called when we are done with the call, and want to destroy
     * any object that shouldn't be held.
     */
    public void destroy()
    {
        if (currentRecognizer != null) {
            currentRecognizer.destroy();
            // Nulling makes a later startListening cancel the advertisement instead of listening.
            // The timeout timer is left as is.
            currentRecognizer = null;
        }
    }

    /**
     * Prepare this speech recognizer to start listening. This is where
     * we create the Google recognizer and set a recognition listener.
     */
    public void prepareEngine()
    {
        // The flag stays on from here until startListening has made its own audio focus request.
        XappAds.getInstance().getAdDirector().setIgnoreAudioFocusRequest(true);
        // Each call builds a new Android recognizer and listener, and resets recognizing and
        // timedOut.
        this.currentRecognizer = android.speech.SpeechRecognizer.createSpeechRecognizer(XappAds.getInstance().getApplicationContext());
        GoogleSpeechRecognitionListener listener = new GoogleSpeechRecognitionListener();
        listener.setSpeechRecognizer(this);
        currentRecognizer.setRecognitionListener(listener);
        this.recognizing = false;
        this.timedOut = false;
    }

    /**
     * Destroy and set reference to null.
     * @warning Do NOT call this unless you are ready to destroy
     * the listener
     * @post Nulls the current google recognizer by setting it
     * to null.
     */
    public void reset()
    {
        this.destroy();
        this.currentRecognizer = null;
    }

    /**
     * Start listening with the Google recognizer.
     *
     * @post Request audio focus, and call start listening on
     * the current Google recognizer after a number of checks
     * are made to verify the integrity of our context.
     */
    public void startListening()
    {
        // System and music streams stay muted until the listener plays the start tone,
        // cleanUpState runs, or stopListening is called.
        this.muteStreams();
        XappAds.getInstance().getAudioManager().requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {

            }
        },
        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        XappAds.getInstance().getAdDirector().setIgnoreAudioFocusRequest(false);

        // Stays false until the listener's onReadyForSpeech sets it.
        this.listening = false;
        try {
            // Diagnostics may be unavailable; the failure is logged and listening still goes on.
            XappAds.getInstance().getAdDirector().getAdDirectorContext().getDiagnostics().setAsr("Google");
        } catch (Exception ex) {
            Logger.e(TAG+"3012", "3000" + ex.getMessage());
        }
        Intent intent = setUpRecognizerIntent();
        XappAds.getInstance().getXappViewManager().setIgnorePause(1);
        if (null != this.currentRecognizer) {
            // The timer and the init timestamp are set just before listening starts, so
            // onReadyForSpeech can turn the timestamp into a delay.
            timeoutTimer.start();
            this.lastInitializationTime = System.currentTimeMillis();
            currentRecognizer.startListening(intent);
        } else {
            // Without a prepared recognizer the ad is cancelled instead of waiting for speech.
            XappAds.getInstance().getAdDirector().cancelAdvertisement();
        }
    }

    /**
     * Set up the recognizer intent according to the params that
     * we want.
     * @return The set up recognizer intent.
     */
    private Intent setUpRecognizerIntent()
    {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, Long.valueOf(1000L));
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, Long.valueOf(1000L));
        // The minimum input length is kept well below the listening timeout, so an utterance can end
        // and be recognized before the timer fires.
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, Long.valueOf(1000L));
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, "com.dummy");

        return intent;
    }

    public void muteStreams() {
        XappAds.getInstance().getAudioManager().setStreamMute(AudioManager.STREAM_SYSTEM, true);
        XappAds.getInstance().getAudioManager().setStreamMute(AudioManager.STREAM_MUSIC, true);
    }

    public void unMuteStreams() {
        XappAds.getInstance().getAudioManager().setStreamMute(AudioManager.STREAM_SYSTEM, false);
        XappAds.getInstance().getAudioManager().setStreamMute(AudioManager.STREAM_MUSIC, false);
    }

    /**
     * Finish the ASR listening.
     * @post If the current Google recognizer exists, call
     * stop listening on the recognizer. Cancels the timeout
     * timer if it was set, indicating that the listening could have
     * been ended by a stopListening event from the consumer.
     */
    public void stopListening()
    {
        unMuteStreams();
        if(null != timeoutTimer){
            timeoutTimer.cancel();
        }
        if(null != currentRecognizer) {
            currentRecognizer.stopListening();
        }
    }
}
