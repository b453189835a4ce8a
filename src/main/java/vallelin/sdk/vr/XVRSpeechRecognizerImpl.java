/*
 * Adapts the SDK's SpeechRecognizer contract to one XVRRecognizer held in a static field, so every
 * instance forwards its calls to the same engine. The first constructor call creates that engine.
 * prepareEngine then loads the current ad's action phrases as grammar and wires in handlers,
 * servers and the request key from the XappAds singleton before the engine is prepared. Listening,
 * cancel, reset and volume calls pass straight through.
 */
package vallelin.sdk.vr;

import android.content.Context;

import java.util.ArrayList;

import vallelin.sdk.XappAds;
import vallelin.sdk.model.AdAction;
import vallelin.sdk.model.SampleRate;
import vallelin.xvrclientandroid.XVRRecognizer;

/**
 * Implementation which uses the xvr client library for speech to text services
 */
public class XVRSpeechRecognizerImpl extends SpeechRecognizer {
    /**
     * Only the first constructor call creates this, so the sample rate and context of later
     * instances are not applied to it.
     */
    private static XVRRecognizer recognizer = null;

    private SpeechNotificationDelegateImpl delegate;

    public XVRSpeechRecognizerImpl(SampleRate sampleRate, int timeoutPeriod, Context ctx) throws RuntimeException {
        super(sampleRate, timeoutPeriod);
        //The recognizer is shared by all instances
        if (recognizer == null) {
            recognizer = new XVRRecognizer(sampleRate.rate,
                    XappAds.getInstance().getVoiceRecognitionManager().getXvrSpeechConfig().getMaxSpeechDuration(),
                    45,
                    5,
                    2,
                    8,
                    50,
                    1000,
                    ctx);
        }
        // Each instance has its own delegate, but prepareEngine installs it on the shared
        // recognizer, so notifications go to whichever instance prepared last.
        delegate = new SpeechNotificationDelegateImpl();
    }

    @Override
    public void destroy() {
        recognizer.destroy();
    }

    @Override
    public void prepareEngine() {
        // The grammar holds one entry per action on the ad that is current when this runs, in
        // action order, with duplicates kept.
        ArrayList<String> phrases = new ArrayList<String>();
        for (AdAction action : XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAd().getActions()) {
            action.getActionType().getPhrase().replaceAll("\\s", "");
            phrases.add(action.getActionType().getPhrase());
        }

        recognizer.setGrammar(phrases.toArray(new String[phrases.size()]));
        recognizer.setNotificationHandler(XappAds.getInstance().getXappThreadManager().getBackgroundHandler());
        recognizer.setAdUrl(XappAds.getInstance().getXappStateManager().getAdsServerHost());
        recognizer.setXvrServer(XappAds.getInstance().getXappStateManager().getXvrServer());
        recognizer.setAdUserAudioRoute(XappAds.getInstance().getDeviceInformation().getAudioRouteDeviceName());
        recognizer.setRequestKey(XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAd().getRequestKey());
        recognizer.setApplyCompression(true, XappAds.getInstance().getApplicationContext());
        recognizer.setNotificationDelegate(delegate);
        recognizer.setUncaughtExceptionHandler(XappAds.getInstance().getExceptionHandler());
        // Called after every setter above, so the engine is prepared with this grammar, delegate
        // and request key.
        recognizer.prepareEngine();
    }

    @Override
    public void cancel() {
        recognizer.cancel();
    }

    @Override
    public void reset() {
        recognizer.reset();
    }

    @Override
    public boolean isCanceled() {
        return recognizer.isCanceled();
    }

    @Override
    public void startListening() {
        recognizer.startListening();
    }

    @Override
    public void stopListening() {
        recognizer.stopListening();
    }

    @Override
    public Integer getLastDecibelLevel() {
        // The cast drops any fractional part, e.g. 56.9 becomes 56.
        return (int) recognizer.getLastVolumeLevel();
    }
}
