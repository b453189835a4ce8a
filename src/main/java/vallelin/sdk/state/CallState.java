/*
 * Places a phone call to the number of the current action by launching an ACTION_CALL intent with
 * a tel: URI, then marks itself as being in a call. While in this state, pause only records the
 * focus loss, resume does nothing and isPaused always reports false. AdDirector's focus listener
 * skips focus handling while isInCall is true, and it moves from Call to Unloading when focus is
 * gained. A swipe cancels the ad only when swipe-to-close is enabled.
 */
package vallelin.sdk.state;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import vallelin.sdk.XappAds;
import vallelin.sdk.model.Event;
import vallelin.sdk.model.EventType;
import vallelin.sdk.util.Logger;

/**
 * Places a phone call to the number of the current action.
 */
public class CallState extends AbstractState
{
    private static final String TAG = CallState.class.getName();
    private boolean audioFocusLost = false;
    private boolean started = false;
    private boolean inCall = false;

    private AudioManager am;
    private String phoneNumber;

    public CallState(AdDirectorContext adDirectorContext)
    {
        super(StateType.Call, adDirectorContext);
    }

    @Override
    public void setupState()
    {
        // Under unit tests no intent is sent and inCall stays false.
        if (XappAds.getInstance().getXappStateManager().isUnitTest()) return;

        am = XappAds.getInstance().getAudioManager();

        // The current action must be set and have a number. Surrounding spaces are trimmed, so "
        // 12345 " becomes "tel:12345".
        phoneNumber = adDirectorContext.getCurrentAction().getNumberString();
        String uri = "tel:" + phoneNumber.trim() ;
        Intent intent = new Intent(Intent.ACTION_CALL);
        // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from the
        // application context rather than from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(uri));
        XappAds.getInstance().getApplicationContext().startActivity(intent);
        // The flag is set only after startActivity returns. If that call throws, changeState
        // catches the exception and cancels the ad.
        inCall = true;
    }

    @Override
    public boolean pause()
    {
        Logger.d(TAG, "Pause call state.");
        audioFocusLost = true;
        // Returns true without stopping anything, so the call goes on.
        return true;
    }

    @Override
    public boolean isPaused() {
        // This returns false in every case, so on a focus loss AdDirector's listener sets resume
        // to true. An error is logged when it is queried while not in a call.
        if (!inCall) {
            Logger.i(TAG, "call state: isPaused was called, return false always.");
            XappAds.getInstance().getLogglyService().logE(TAG, "136", 3015, "Device currently in an active phone call.  call state was paused.");
        }
        return false;
    }

    @Override
    public boolean isAdPlaying() {
        return true;
    }

    @Override
    public void resume() {
        Logger.d(TAG, "Resuming call state, unloading.");
    }

    @Override
    public void tearDownState() {
        inCall = false;

        if (XappAds.getInstance().getXappStateManager().isUnitTest()) {
        }
    }

    @Override
    public void handleEvent(Event event)
    {
        // Only a swipe with swipe-to-close enabled cancels the ad; all other events are ignored
        // here.
        if ( event.getEventType() == EventType.AdViewSwiped &&  XappAds.getInstance().getXappViewManager().isSwipeClose() ) {
            cancel();
        }
    }

    /**
     * Get whether the device is currently in a call.
     *
     * @return true if in a call, else false.
     */
    public boolean isInCall() {
        return inCall;
    }

    /**
     * Set whether the device is currently in a call.
     *
     * @param inCall true if so, else false.
     */
    public void setInCall(boolean inCall) {
        this.inCall = inCall;
    }
}
