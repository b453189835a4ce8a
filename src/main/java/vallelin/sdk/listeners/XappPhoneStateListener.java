/*
 * Turns Android call-state callbacks into SDK actions. When a call goes off-hook it pauses a
 * playing ad and resets an in-call audio mode. It posts INCOMING_CALL, OUTGOING_CALL and
 * CALL_ENDED events, and tells the ad director after the call whether to resume. Every flag is
 * static, so all instances of the listener share one record of the previous call state. The idle,
 * offhook and adPlaying flags carry information from one callback to the next. That is how an
 * outgoing call is told apart from an answered one: by whether IDLE or RINGING came before
 * OFFHOOK.
 */
package vallelin.sdk.listeners;

import android.media.AudioManager;
import android.os.CountDownTimer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import vallelin.sdk.XappAds;
import vallelin.sdk.model.Event;
import vallelin.sdk.model.EventType;
import vallelin.sdk.state.CallState;
import vallelin.sdk.util.Logger;
import vallelin.sdk.util.XappNotificationCenter;

public class XappPhoneStateListener extends PhoneStateListener {
    /**
     * Only stored and returned by the two accessors below; nothing in this class reads it.
     */
    private static boolean callAction = false;
    public static Boolean phoneRinging = false;
    private static boolean offhook = false;
    private static boolean idle = false;
    /**
     * Set after an OFFHOOK is handled and cleared by offhookTime when its countdown finishes;
     * while it is set, further OFFHOOK callbacks are ignored.
     */
    private static boolean stop = false;
    private static String TAG = XappPhoneStateListener.class.getName();
    /**
     * Written by pauseFromCallState during OFFHOOK and read on the next IDLE to decide whether the
     * ad should resume; cleared once that call has ended.
     */
    public static boolean adPlaying = false;


    public static void setCallAction(boolean isCall){
        callAction = isCall;
    }

    public static boolean getCallAction(){
        return callAction;
    }

    /**
     * True only when the director's state is a CallState that is not yet in a call and an ad is
     * playing. The result is also kept in adPlaying so the IDLE branch can recall it after the
     * call.
     */
    private boolean pauseFromCallState(){
        if(XappAds.getInstance().getAdDirector().getState() instanceof CallState &&
                XappAds.getInstance().getAdDirector().isPlayingAdvertisement() &&
                !((CallState)XappAds.getInstance().getAdDirector().getState()).isInCall()){

            adPlaying = true;        
        }
        else{

            adPlaying = false;
        }
        
        return adPlaying;
    }

    // Re-enables offhook handling shortly after an offhook state was processed
    private static CountDownTimer offhookTime = new CountDownTimer(2000, 500) {
        // Ticks do nothing; only the finish at 2000 ms matters.
        public void onTick(long millisUntilFinished) {}

        public void onFinish() {
            // Reopens the OFFHOOK branch, so a second OFFHOOK inside the 2000 ms window has no
            // effect.
            stop = false;
        }
    };

    //
    // Listening for idle, ringing, and offhook states...
    // This function will be responsible for determining what actions to take based
    // on what phone state is occurring.
    //
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {

        Logger.d(TAG, "PLUGIN XAPP phone state listener. Call state has changed!!!!!!!!!!!!!-----!!!!!!!! " + state + "  :  " + incomingNumber);

    	XappNotificationCenter notificationCenter = XappAds.getInstance().getNotificationCenter();

        switch(state){
            //
            // Not on the phone, phone just hung up.
            //
            
            case TelephonyManager.CALL_STATE_IDLE:
                Logger.v(XappPhoneStateListener.class.getName(), "IDLE");

                idle = true;
                XappAds.getInstance().getXappStateManager().setPhoneIdle(true);

                phoneRinging = false;
                
                // offhook is true only if an OFFHOOK was handled since the last RINGING or IDLE,
                // so an IDLE after a missed or rejected call skips the call-ended handling.
                if (offhook) {
                    Logger.d(TAG, "Call ended, audio mode: " + XappAds.getInstance().getAudioManager().getMode());
                    // Handle call end:
                    XappAds.getInstance().getAdDirector().setResumeAfterCall(adPlaying);
                        
                    // CALL_ENDED carries whether the ad had been paused for this call, and is
                    // posted only while an ad is presented.
                    if (XappAds.getInstance().getAdDirector().isAdPresented()) {
                        XappAds.getInstance().getNotificationCenter().postNotification(new Event(EventType.CALL_ENDED, adPlaying));
                    }
                    adPlaying = false;                  
                }


                offhook = false;
                break;

            //
            // Have an incoming call...
            //
             
            case TelephonyManager.CALL_STATE_RINGING:
                Logger.v(XappPhoneStateListener.class.getName(), "RINGING");

                // idle is true only when the previous handled callback was IDLE, so a RINGING that
                // arrives before any IDLE has been seen posts no event.
                if(idle && notificationCenter != null) {
                    Logger.i(XappPhoneStateListener.class.getName(), "INCOMING_CALL");
                    XappAds.getInstance().getNotificationCenter().postNotification(new Event(EventType.INCOMING_CALL, null));
                }
                idle = false;
                XappAds.getInstance().getXappStateManager().setPhoneIdle(false);

                phoneRinging = true;
                offhook = false;
                break;

            //
            // Either: * have dialed a phone call and are connecting
            //         * currently on the phone (in a call).
            //
         
            case TelephonyManager.CALL_STATE_OFFHOOK:
                int count = 0;
                // Repeat OFFHOOK callbacks within two seconds of a handled one fall through here
                // untouched.
                if (!stop) {
                    count++;
                    Logger.v(XappPhoneStateListener.class.getName(), "OFFHOOK: " + count);
                    if (pauseFromCallState()) {
                        XappAds.getInstance().getAdDirector().pauseAdvertisement();
                    }
                    // An audio mode still at MODE_IN_CALL is put back to MODE_NORMAL and Bluetooth
                    // SCO is stopped; any other mode is left as it is.
                    if(XappAds.getInstance().getAudioManager().getMode() == AudioManager.MODE_IN_CALL) {
                        Logger.d(TAG,"Setting audioManager mode to MODE_NORMAL so phone calls will work.");
                        XappAds.getInstance().getAudioManager().setMode(AudioManager.MODE_NORMAL);
                        XappAds.getInstance().getAudioManager().stopBluetoothSco();
                    }else{
                        Logger.d(TAG,"Not setting audioManager mode to MODE_NORMAL so phone calls will work. Mode is not: MODE_IN_CALL.");
                    }
                    // Coming straight from IDLE means no RINGING preceded this OFFHOOK, so the
                    // call was dialed out; an answered call arrives here with idle already false.
                    if(idle && notificationCenter != null) { // Outgoing call
                        Logger.i(XappPhoneStateListener.class.getName(), "OUTGOING_CALL");
                        XappAds.getInstance().getNotificationCenter().postNotification(new Event(EventType.OUTGOING_CALL, null));
                    }
                    idle = false;
                    XappAds.getInstance().getXappStateManager().setPhoneIdle(false);

                    phoneRinging = false;
                    offhook = true;
                    // The two-second window starts with this OFFHOOK; stop stays true until the
                    // timer's onFinish clears it.
                    offhookTime.start();
                    stop = true;
                }
                break;
        }
    }

}
