package vallelin.xvrclientandroid;

import android.content.Context;
import android.os.Handler;

import vallelin.xvrclientandroid.structures.SpeechNotificationDelegate;
import vallelin.xvrclientandroid.structures.SpeechRecognizer;

/**
 * Speech recognizer that streams microphone audio to the XVR voice server.
 * (API outline; the engine itself is filled in by the voice-engine work.)
 */
public class XVRRecognizer implements SpeechRecognizer {

    public XVRRecognizer(int sampleRate, int maxSpeechDuration, int a3, int a4, int a5, int a6,
                         int a7, int a8, Context ctx) {
    }

    public void setGrammar(String[] phrases) {
    }

    public void setNotifcationHandler(Handler handler) {
    }

    public void setAdUrl(String adUrl) {
    }

    public void setXvrServer(String xvrServer) {
    }

    public void setAdUserAudioRoute(String audioRoute) {
    }

    public void setRequestKey(String requestKey) {
    }

    public void setApplyCompression(boolean applyCompression, Context ctx) {
    }

    public void setUncaughtExceptionHandler(Thread.UncaughtExceptionHandler handler) {
    }

    @Override
    public void setNotificationDelegate(SpeechNotificationDelegate delegate) {
    }

    @Override
    public float getLastVolumeLevel() {
        return 0;
    }

    @Override
    public void prepareEngine() {
    }

    @Override
    public void reset() {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void startListening() {
    }

    @Override
    public void stopListening() {
    }

    @Override
    public void handleResults(String jsonRes) {
    }

    @Override
    public void stopAudioStream() {
    }

    @Override
    public void cancel() {
    }

    @Override
    public boolean isCanceled() {
        return false;
    }
}
