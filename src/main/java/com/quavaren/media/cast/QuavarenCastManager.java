package com.quavaren.media.cast;

import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import java.lang.reflect.Field;

/**
 * Subclass of VideoCastManager that keeps its own singleton and also installs that object as the
 * base class's singleton, so both getInstance methods hand back the same manager.
 */
public class QuavarenCastManager extends VideoCastManager {

    private final static String TAG = QuavarenCastManager.class.getSimpleName();

    private static QuavarenCastManager __instance;

    protected QuavarenCastManager(Context context, String applicationId, Class<?> targetActivity,
                                 String dataNamespace) {
        super(context, applicationId, targetActivity, dataNamespace);
    }

    /**
     * Creates the instance on the first call only. Later calls ignore their arguments and return
     * the existing instance. Synchronized so two threads cannot each create one.
     */
    public static synchronized QuavarenCastManager initialize(Context context,
                                                             String applicationId, Class<?> targetActivity, String dataNamespace) {
        if (null == __instance) {
            Log.e(TAG, "New instance of VideoCastManager is created");
            // Missing or outdated Play Services is only logged; the manager is still created.
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
                Log.e(TAG, "Couldn't find the appropriate version of Google Play Services");
            }
            __instance = new QuavarenCastManager(context, applicationId, targetActivity, dataNamespace);
            __instance.restartProgressTimer();
            // The base class's singleton field is reached by name through reflection. If that
            // field is absent or cannot be set, initialization fails with a RuntimeException.
            try {
                // Register this instance as the singleton used by VideoCastManager
                Field field = VideoCastManager.class.getDeclaredField("sInstance");
                field.setAccessible(true);
                field.set(null, __instance);
                Log.d(TAG, "Instance added to VideoCastManager");
            }
            catch (Exception e) {
                Log.e(TAG, "Exception adding VideoCastManager instance:" + e.getMessage(), e);
                throw new RuntimeException("Incompatible version of VideoCastManager. Cannot create manager instance.", e);
            }
        }
        return __instance;
    }

    /**
     * An accessor for obtaining a singleton instance of this object. This assumes the manager is
     * already initialized otherwise it throws an exception
     *
     * @return an instance of the VideoCastManager object
     */
    public static QuavarenCastManager getInstance() {
        // Not synchronized. Throws IllegalStateException until initialize has run once.
        if (null == __instance) {
            String msg = "No " + QuavarenCastManager.class.getSimpleName() +
                    " instance was found, did you forget to initialize it?";
            Log.e(TAG, msg);
            throw new IllegalStateException(msg);
        }
        return __instance;
    }

    /**
     * Changes the application id, cancels connection to existing device, clears settings and
     * reinitializes the cast picker menu.
     * @param applicationId the new application ID
     * @return true if Cast application ID changed
     */
    public boolean updateApplicationId(String applicationId) {
        boolean result = false;

        // The same ID is a no-op and returns false.
        if (!mApplicationId.equals(applicationId)) {
            // Drops the session with the receiver app of the old ID before switching.
            if (isConnected() || isConnecting()) {
                disconnect();
            }
            // Cleared before the ID changes, so stored connection data does not carry over to the
            // new app.
            clearPersistedConnectionInfo(0);
            // Must be assigned before the selector below is built, because categoryForCast reads
            // mApplicationId.
            mApplicationId = applicationId;

            // update mediaRouteSelector
            mMediaRouter.removeCallback(mMediaRouterCallback);
            // The control category embeds the app ID, so the selector is rebuilt. The callback was
            // removed just above and is re-added with discovery requested, so routes are filtered
            // by the new app's category.
            mMediaRouteSelector = new MediaRouteSelector.Builder()
                    .addControlCategory(CastMediaControlIntent.categoryForCast(mApplicationId))
                    .build();
            mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback,
                    MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);

            result = true;
        }

        return result;
    }
    /**
     * Returns the application ID for this cast manager
     * @return the current app ID
     */
    public String getApplicationId() {
        return mApplicationId;
    }
}
