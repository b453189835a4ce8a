// Stand-in for mediarouter-v7's MediaRouter: keeps the registered callbacks and their selectors (mediarouter-v7 is not served).
package android.support.v7.media;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;

    private static MediaRouter sInstance;

    private final Map<Callback, MediaRouteSelector> mCallbacks = new LinkedHashMap<>();

    private MediaRouter() {
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MediaRouter();
        }
        return sInstance;
    }

    /**
     * The flags are ignored here, so no route discovery starts, unlike the library, which acts on
     * CALLBACK_FLAG_REQUEST_DISCOVERY.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        mCallbacks.put(callback, selector);
    }

    public void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    public abstract static class Callback {
    }
}
