package vallelin.sdk.managers;

import com.wordnik.client.model.XVRSpeechConfig;

import java.util.concurrent.TimeUnit;

import vallelin.sdk.vr.SpeechRecognizer;

public interface VoiceRecognitionManager {
    /**
     * This function default initializes a speech recognizer.
     * You can override this function if you want to add your own Recognition Service.
     *
     * @throws RuntimeException
     */
    public void setUpSpeechRecognizer() throws RuntimeException;

    /**
     * Provides access to the SpeechRecognizer
     */
    public SpeechRecognizer getSpeechRecognizer();

    // VR Timeout functions
    public void setListeningTimeout(long time, TimeUnit unit);
    /**
     * Unlike setListeningTimeout, this takes a bare int whose unit is not stated here.
     */
    public void setListenTimeout(int XVRListenTimeout);
 
    // Setters and Getters for speech recognition service
    public void setASR(int asr);
    /**
     * The ASR setting is exchanged as an int.
     */
    public int getASR();
    public XVRSpeechConfig getXvrSpeechConfig() ;
    public void setXvrSpeechConfig(XVRSpeechConfig config) ;

}
