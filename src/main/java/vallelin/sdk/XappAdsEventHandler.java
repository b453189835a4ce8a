package vallelin.sdk;

import android.os.CountDownTimer;

import vallelin.sdk.managers.XappListenerManager;
import vallelin.sdk.model.AdResult;
import vallelin.sdk.model.Error;
import vallelin.sdk.model.Event;
import vallelin.sdk.model.EventType;
import vallelin.sdk.state.StateType;

/**
 * Handles all events from device
 */
public class XappAdsEventHandler {

    XappListenerManager listenerManager;

    public XappAdsEventHandler(XappListenerManager listenerManager) {
        this.listenerManager = listenerManager;
    }

    /**
     * Handles the incoming event and responds accordingly
     *
     * @param event the event to handle
     */
    protected void handleEvent(Event event) {
        // Any other event type is ignored.
        if (event.getEventType() == EventType.AD_ENDED) {
            adEnded(event);
        } else if (event.getEventType() == EventType.INCOMING_CALL || event.getEventType() == EventType.OUTGOING_CALL) {
            //Calls starting need no handling here
        } else if (event.getEventType() == EventType.CALL_ENDED) {
            callEnded(event);
        } else if (event.getEventType() == EventType.AUDIO_STARTED) {
            audioStarted();
        }
    }


    /**
     * Handles the end of a phone call: unloads the ad if it is in the call state,
     * otherwise resumes playback and cancels it unless Bluetooth A2DP audio is on
     *
     * @param event the call ended event; its payload tells whether the ad was playing
     */
    public void callEnded(Event event) {
        // The payload must be a Boolean; a null payload throws on unboxing.
        final boolean playing = (Boolean) event.getPayload();
        if (XappAds.getInstance().getAdDirector().getStateType() == StateType.Call) {
            // Unloads after a single 500 ms delay; CountDownTimer needs a thread with a Looper.
            new CountDownTimer(500, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    XappAds.getInstance().getAdDirector().changeState(StateType.Unloading);
                }
            }.start();
        } else if (playing) {
            // Without Bluetooth A2DP the ad is resumed and then cancelled at once; with A2DP it
            // keeps playing and is marked as reconnecting.
            XappAds.getInstance().getXappPlayController().resumeAd();
            if (!XappAds.getInstance().getAudioManager().isBluetoothA2dpOn()) {
                XappAds.getInstance().getXappPlayController().cancelAd();
            } else {
                XappAds.getInstance().getXappStateManager().setReconnecting(true);
            }

        }
    }

    public void adEnded(Event event) {
        // Any payload that is not an AdResult is cast to Error; a null payload reaches onAdFailed
        // as null.
        if (!(event.getPayload() instanceof AdResult)) {
            listenerManager.onAdFailed(((Error) event.getPayload()));
        } else {
            listenerManager.onAdCompleted((AdResult) event.getPayload());
        }
    }


    /**
     * Audio Started
     */
    public void audioStarted() {
        // Reports whatever ad is current when audio starts.
        listenerManager.onAdStarted(XappAds.getInstance().getAdDirector().currentAd());
    }

}
