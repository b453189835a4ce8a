/*
 * Runs the SDK session lifecycle: checking start inputs, starting a server session, watching phone
 * state and ending the session. start() validates and stores the keys on the caller's thread,
 * registers the phone-state receiver once, then hands startSession() to the background thread.
 * There the ad service opens a session, the key is stored, defaults load and server settings are
 * applied, and only then is success announced through the listener manager. Start failures go
 * through handleOnStartedError(), which marks initializationFailed, stops phone listening and
 * reports onXappAdsFailed. terminate() always does its work on the background thread. It clears
 * the keys, which are static and so shared by all instances, and tells the server the session
 * ended.
 */
package vallelin.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.wordnik.client.model.InitializeReply;

import java.util.ArrayList;
import java.util.Arrays;

import vallelin.sdk.callbacks.INotificationCallback;
import vallelin.sdk.listeners.XappPhoneStateListener;
import vallelin.sdk.managers.XappSessionManager;
import vallelin.sdk.managers.XappThreadManager;
import vallelin.sdk.model.Error;
import vallelin.sdk.model.Event;
import vallelin.sdk.model.EventType;
import vallelin.sdk.model.UserData;
import vallelin.sdk.util.Logger;

public class XappSessionManagerImpl implements XappSessionManager {

    /**
     * Set only from the server's initialize reply and cleared by terminate(); null means no active
     * session.
     */
    private String sessionKey;
    /**
     * Static, so assigning through this in start() changes the value every instance sees;
     * getApplicationKey() and getApiKey() return a placeholder while these are null.
     */
    private static String applicationKey;
    private static String apiKey;
    private XappThreadManager xappThreadManager;
    TelephonyManager telephonyManager;
    XappPhoneStateListener phoneStateListener;
    /**
     * Ensures the phone-state receiver is registered only once while it is registered; later
     * calls just log.
     */
    Boolean initialized = false;
    /**
     * Cleared at each start() and set by terminate().
     */
    boolean terminating;
    String TAG = "XAPPSessionManager";
    /**
     * Set by handleOnStartedError() and when the server returns no reply; nothing in this class
     * clears it once set.
     */
    boolean initializationFailed = false;

    public XappSessionManagerImpl(XappThreadManager xappThreadManager) {
        this.xappThreadManager = xappThreadManager;
    }


    /**
     * Throwables raised on the caller's thread are reported as error 3001 (an Error keeps its own
     * code), and exceptions inside the background session start as error 3000. Both end in
     * onXappAdsFailed.
     */
    public void start(final String apiKey, final String appKey, UserData userData, final Location location, final Context context, final XappAdsListener listener) {
        try {
            // verifyParameters throws on the first bad input. The receiver registration, key
            // storage and background start below are then all skipped, and the catch reports the
            // failure.
            verifyParameters(apiKey, appKey, location, context, listener);

            final UserData finalUserData;

            // A null UserData becomes an empty one, so startSession always has an object to pass
            // on.
            if (userData == null) {
                userData = new UserData();
            }

            finalUserData = userData;
            terminating = false;

            // These write the shared static fields before the session exists, so the keys are
            // visible as soon as validation passes.
            this.apiKey = apiKey;
            this.applicationKey = appKey;
            if (initialized) {
                Logger.i(TAG, "XappAds was already initialized.");
            } else {
                Logger.i(TAG, "XappAds starting.");

                // Registration uses the context that verifyParameters has already checked for
                // null.
                context.registerReceiver(phoneCallReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));
                Logger.i(TAG, "XappAds registered phone call receiver.");
                initialized = true;
            }

            // start() returns here without waiting, and the result reaches the app only through
            // the listener manager's started or failed callbacks. If start() is already on the
            // background thread, runInBackground runs this inline instead of posting it.
            xappThreadManager.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        startSession(finalUserData, location);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Error error = Error.handle(3000, e);
                        handleOnStartedError(error);
                    }
                }
            });

        } catch (Throwable throwable) {
            final Error error = Error.handle(3001, throwable, throwable.getLocalizedMessage());
            handleOnStartedError(error);
        }

    }

    public void verifyParameters(String apiKey, String appKey, Location location, Context context, XappAdsListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            XappAds.getInstance().getLogglyService().logE(TAG, "362", 3001, "This version of Android is not supported for Ad Playback, please use 2.3 and above. " + "");
            throw new RuntimeException("ERROR: XAPPads is not compatible with android: " + Build.VERSION.SDK_INT);
        }

        // A null listener is rejected before the add below, so it never enters the listener list.
        if (listener == null) {
            XappAds.getInstance().getLogglyService().logE(TAG, "376", 3004, "XappAds failed to start due to invalid parameter. listener was null on XappAds.start(..." + "");
            throw new RuntimeException("Error: listener must be XappAdsListener.");
        }

        // The listener is added before the context and key checks. It is therefore already in the
        // list when a later check throws, and it receives the failure that start() reports through
        // onXappAdsFailed.
        XappAds.getInstance().getListenerManager().addListener(listener);

        if (context == null) {
            Logger.d(TAG, "ERROR called start with null Application Context.");
            throw new RuntimeException("Error: Application Context must not be null.");
        }


        // A null key throws its 3004 error, which start() reports once. Permissions are checked
        // only when both keys are present.
        if (appKey == null) {
            throw Error.handle(3004, "XappAds failed to start due to invalid parameter.  invalid applicationKey");
        } else if (apiKey == null) {
            throw Error.handle(3004, "XappAds failed to start due to invalid parameter.  invalid apiKey");
        } else {
            // Each required permission the app lacks is collected, and all of them are named in a
            // single message.
            String[] missingPermissions = checkMissingPermissions(context);
            if (missingPermissions.length > 0) {
                throw new RuntimeException("Error:  The following required permissions have not been granted by the application: " + Arrays.toString(missingPermissions));
            }
        }
    }

    /**
     * Runs on the background thread. User data and notification observers are in place before the
     * server call, and the session key is stored before defaults load. onXappAdsStarted fires
     * last, only after every earlier step passed.
     */
    private void startSession(UserData userData, Location location) {
        Logger.d(TAG, "XappAds: Done initializing, starting session");
        setUserData(userData);
        registerForNotifications();
        // A blocking call that uses the static keys stored by start().
        final InitializeReply reply = XappAds.getInstance().getAdService().startSession(apiKey, applicationKey, userData, location);
        if(reply == null) {
            initializationFailed = true;
        }
        // A refused start ends here with the server's code and message, before any default loads.
        if (!Boolean.TRUE.equals(reply.getSuccess())) {
            handleOnStartedError(Error.handle(3001, "Session start failed: " + reply.getErrorCode() + " " + reply.getErrorMessage()));
            return;
        }
        setSessionKey(reply.getSessionKey());
        loadDefaults(reply);
        // A failed load has ended the server session and reported the failure, which terminated
        // this instance.
        if (initializationFailed) {
            return;
        }
        // The debug flag and speech config from the reply are applied only after defaults loaded,
        // so a failed load leaves the previous settings in place.
        XappAds.getInstance().getXappStateManager().setDev(reply.getDebugEnabled());
        XappAds.getInstance().getVoiceRecognitionManager().setXvrSpeechConfig(reply.getSpeechConfig());

        Logger.d(TAG, "XappAds session started, session key: " + reply.getSessionKey());
        XappAds.getInstance().getListenerManager().onXappAdsStarted();
    }

    /**
     * Null is replaced by an empty UserData before it goes to the user data manager.
     */
    public void setUserData(UserData userData) {
        if (userData == null) {
            userData = new UserData();
        }
        XappAds.getInstance().getUserDataManager().setUserData(userData);
    }

    public void loadDefaults(final InitializeReply reply) {
        try {
            // startSession calls this on the background thread, so the load runs inline and any
            // Error it throws reaches the catch below before startSession checks
            // initializationFailed. Called from any other thread, the load is posted instead, and
            // an Error thrown there does not reach this catch.
            if( xappThreadManager.runningInBackground()) {
                XappAds.getInstance().getDefaultResourceService().loadDefaults(reply);
            } else {
                xappThreadManager.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        XappAds.getInstance().getDefaultResourceService().loadDefaults(reply);
                    }
                });
            }

        } catch(Error e) {
            // On the background thread terminate() works inline, so the session and keys are
            // cleared before the failure is reported.
            terminate();
            handleOnStartedError(e);
        }
    }

    public void registerForNotifications() {
        // One callback serves all five event types. It casts each notification value to Event and
        // passes it to the SDK's event handler, so these notifications must carry an Event.
        INotificationCallback notificationCallback = new INotificationCallback() {

            @Override
            public void onNotification(String identifier, Object value) {
                XappAds.getInstance().getXappAdsEventHandler().handleEvent((Event) value);
            }
        };


        // Each observer is registered with this manager as its owner object.
        XappAds.getInstance().getNotificationCenter().addObserver(this, EventType.AD_ENDED, notificationCallback);
        XappAds.getInstance().getNotificationCenter().addObserver(this, EventType.INCOMING_CALL, notificationCallback);
        XappAds.getInstance().getNotificationCenter().addObserver(this, EventType.OUTGOING_CALL, notificationCallback);
        XappAds.getInstance().getNotificationCenter().addObserver(this, EventType.CALL_ENDED, notificationCallback);
        XappAds.getInstance().getNotificationCenter().addObserver(this, EventType.AUDIO_STARTED, notificationCallback);

    }

    //on each phone state broadcast, start listening for call state changes with the one listener
    private BroadcastReceiver phoneCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The listener is created on the first broadcast and reused afterwards, so
            // unregisterPhoneCallReceiver() can stop that same instance with LISTEN_NONE.
            if (phoneStateListener == null) {
                phoneStateListener = new XappPhoneStateListener();
            }
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    };

    /**
     * Handles failures from both the caller's thread and the background thread. The listener
     * manager's onXappAdsFailed also terminates XappAds.
     */
    private void handleOnStartedError(final Error error) {
        initializationFailed = true;
        unregisterPhoneCallReceiver();
        XappAds.getInstance().getListenerManager().onXappAdsFailed(error);
    }

    private void unregisterPhoneCallReceiver() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // and swallowing it lets this run after both a failure and terminate(). initialized is
        // reset only when unregistering succeeds, which lets the next start() register again.
        try {
            if (XappAds.getInstance().getApplicationContext() != null) {
                XappAds.getInstance().getApplicationContext().unregisterReceiver(phoneCallReceiver);
                initialized = false;
            }
        } catch (IllegalArgumentException e) {
        }
        // telephonyManager is set in the same onReceive that creates phoneStateListener, so it is
        // non-null here. LISTEN_NONE stops call-state callbacks while the listener object is kept
        // for reuse.
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

    }


    public String getApplicationKey() {
        // Returns "<NONE>" when no key is set, as before start() or after terminate().
        return (applicationKey != null) ? applicationKey : "<NONE>";
    }

    public String getApiKey() {
        return (apiKey != null) ? apiKey : "<NONE>";
    }


    /**
     * Tells the server the session ended. When called on any other thread, it reposts itself to
     * the background thread and does the work there.
     */
    public void terminate() {
        if( !xappThreadManager.runningInBackground()) {
            xappThreadManager.runInBackground(new Runnable() {
                @Override
                public void run() {
                    terminate();
                }
            });
        } else {
            terminating = true;
            unregisterPhoneCallReceiver();

            try {
                // The key is read before the fields are cleared, so the server learns which
                // session ended. getSessionKey() already returns null at this point, even if the
                // call below fails.
                String currentSessionKey = getSessionKey();
                sessionKey = null;
                applicationKey = null;
                apiKey = null;

                XappAds.getInstance().getAdService().terminateSession(currentSessionKey);
            } catch (Exception e) {
                // Even when the server call fails, XappAds.terminate() goes on to shut the SDK
                // down and tell listeners.
                Error.handle(3000, e);
            }
        }
    }


    /**
     * Returns an empty array when every required permission is granted, which verifyParameters
     * treats as passing.
     */
    private String[] checkMissingPermissions(Context ctx) {
        String permissions[] = XappAds.getInstance().getXappStateManager().getRequiredPermissions();

        ArrayList<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ctx.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[missing.size()]);     // convert to string array
    }

    @Override
    public String getSessionKey() {
        return sessionKey;
    }

    @Override
    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    @Override
    public boolean didInitializationFail() {
        return initializationFailed;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public BroadcastReceiver getPhoneCallReceiver() {
        return phoneCallReceiver;
    }
}
