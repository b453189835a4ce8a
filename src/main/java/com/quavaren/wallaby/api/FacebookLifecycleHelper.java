/*
 * Extends the Facebook SDK's UiLifecycleHelper so that the active Session uses an application ID
 * chosen at run time, held in one static field shared by all instances. setApplicationId replaces
 * the active session when the ID differs. startNewSession closes the current session, clears its
 * token and builds a fresh one with the stored ID. onCreate makes sure an active session exists
 * before the base helper runs, by restoring one or building one with the stored or default ID.
 */
package com.quavaren.wallaby.api;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.quavaren.wallaby.R;

@SuppressWarnings("deprecation")
public class FacebookLifecycleHelper extends UiLifecycleHelper {

    /**
     * Static, so an ID set through one helper is used by later helpers and by startNewSession.
     */
    private static String __applicationId;

    private final Activity _activity;
    private final Session.StatusCallback _callback;

    public FacebookLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        super(activity, callback);
        _activity = activity;
        _callback = callback;
    }

    public void setApplicationId(String applicationId) {
        Session session = Session.getActiveSession();
        if (session != null) {
            // Same ID: the existing session and its token are kept untouched.
            if (session.getApplicationId().equals(applicationId)) {
                return;
            }
            else {
                session.closeAndClearTokenInformation();
            }
        }

        __applicationId = applicationId;
        Settings.setApplicationId(applicationId);

        session = new Session.Builder(_activity).setApplicationId(applicationId).build();
        session.addCallback(_callback);
        // A token cached for this ID was loaded while building, so the session is opened from it
        // right away.
        if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState())) {
            session.openForRead(null);
        }
        Session.setActiveSession(session);
    }

    public Session startNewSession() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
        // Uses the ID last stored by setApplicationId or onCreate.
        session = new Session.Builder(_activity).setApplicationId(__applicationId).build();
        session.addCallback(_callback);
        Session.setActiveSession(session);
        return session;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Make sure an active session exists before the base helper's onCreate runs
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                // restoreSession can still yield null, which the next check covers.
                session = Session.restoreSession(_activity, null, _callback, savedInstanceState);
            }
            if (session == null) {
                // The resource default is used only when no ID was stored, and it is also pushed
                // to Settings.
                if (__applicationId == null) {
                    __applicationId = _activity.getString(R.string.default_facebook_app_id);
                    Settings.setApplicationId(__applicationId);
                }
                session = new Session.Builder(_activity).setApplicationId(__applicationId).build();
            }
            Session.setActiveSession(session);
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * True only when an active session holds a token that lacks the "appId|" prefix the check
     * treats as an app token. With app ID "123", the token "123|abc" gives false and "xyz" gives
     * true.
     */
    public static boolean isUserAccessToken() {
        boolean isUserToken = false;
        Session session = Session.getActiveSession();
        if (session != null) {
            String accessToken = session.getAccessToken();
            if (accessToken != null &&
                    !accessToken.startsWith(session.getApplicationId() + "|")) {
                isUserToken = true;
            }
        }

        return isUserToken;
    }
}
