package vallelin.sdk.vr;

import com.wordnik.client.model.XVRSpeechConfig;

import java.util.concurrent.TimeUnit;

import vallelin.sdk.XappAds;
import vallelin.sdk.managers.VoiceRecognitionManager;
import vallelin.sdk.model.SampleRate;

/**
 * Manager responsible for providing the speech recognition engine.
 *
 * Changing the ASR or the listening timeout destroys the current
 * speech recognizer so that it is recreated on next use.
 */
public class VoiceRecognitionManagerImpl implements VoiceRecognitionManager {
    String TAG = VoiceRecognitionManagerImpl.class.getName();

    private SpeechRecognizer speechRecognizer;

    /**
     * Picks the recognizer setUpSpeechRecognizer builds: 3 is the XVR voice server, any other
     * value Android's recognizer.
     */
    private int asr = 3;

    /**
     * Default listening timeout in milliseconds.
     */
    private int listenTimeout = 6000;
    private static XVRSpeechConfig speechConfig;

    /**
     * Sets the ASR int and destroys any active
     * recognizer. Destroy to wipe the way so that we
     * can set up one with the correct type.
      */
    @Override
    public void setASR(final int asr) {
        this.asr = asr;
        // Dropping the instance makes the next getSpeechRecognizer build a new one.
        if(null != speechRecognizer) {
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
    }

    /**
     * Get the current ASR set in this manager.
     *
     * @return The specific ASR engine.
     */
    @Override
    public int getASR() {
        return asr;
    }

    /**
     * Gets the current speech recognizer instance, creating it if it does not exist.
     *
      * @return The speech recognizer.
     */
    @Override
    public SpeechRecognizer getSpeechRecognizer(){
        if(null == speechRecognizer){
            setUpSpeechRecognizer();
        }
        return speechRecognizer;
    }

    /**
     * Instantiates the speech recognizer the ASR value names, with the current listening timeout.
     */
    @Override
    public void setUpSpeechRecognizer() throws RuntimeException{
        // Builds the recognizer at 16 kHz: XVR for asr 3, else Google.
        speechRecognizer = asr != 3 ? new GoogleSpeechRecognizer(SampleRate.KHZ_16000, listenTimeout) : new XVRSpeechRecognizerImpl(SampleRate.KHZ_16000, listenTimeout, XappAds.getInstance().getApplicationContext());
    }


    @Override
    public void setListenTimeout(int listenTimeout) {
        this.listenTimeout = listenTimeout;
        if (null != speechRecognizer) {
            // The next getSpeechRecognizer builds a recognizer with the new timeout.
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
    }

    /**
     * Sets timeout duration of listening.
     * @param timeout Timeout value.
     * @param units Time measurement type.
     */
    @Override
    public void setListeningTimeout(final long timeout, final TimeUnit units) {
        try {
            // 3 seconds gives 3000. Narrowing to int keeps the low 32 bits, so only up to
            // Integer.MAX_VALUE ms (about 24.8 days) keeps its value.
            setListenTimeout((int)units.toMillis(timeout));
        } catch (final Exception ex){
            XappAds.getInstance().getLogglyService().logE(TAG, "1555", 3000, "Failure reason unknown. error trying to set listening timeout");
        }
    }

    @Override
    public void setXvrSpeechConfig(final XVRSpeechConfig speech_config) {
        // The field is static, so the config is shared by every manager instance.
        speechConfig = speech_config;
    }

    @Override
    public XVRSpeechConfig getXvrSpeechConfig() {
        return speechConfig;
    }
}
