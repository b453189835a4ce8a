/*
 * Keeps a map from event-type strings to lists of observer/callback pairs. Each post queues one
 * runnable per registered pair on a thread handler, so callbacks run later rather than inside the
 * post call. Both addObserver overloads meet in the same map, and so do both postNotification
 * overloads, so an EventType and its toString text reach the same observers. Alongside the map it
 * holds Android notification state: a default builder made from the application context, the
 * notification manager, a settable goto builder, an id and an enabled flag.
 */
package vallelin.sdk.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import vallelin.sdk.XappAds;
import vallelin.sdk.callbacks.INotificationCallback;
import vallelin.sdk.model.Event;
import vallelin.sdk.model.EventType;

public class XappNotificationCenterImpl implements XappNotificationCenter {
    /**
     * Static, so the enabled flag is shared by every instance of this class, unlike notificationId
     * and the builders.
     */
    private static boolean notifications = false;
    public int notificationId = 0;
    public Notification.Builder gotoNotificationBuilder;
    private static final String TAG = XappNotificationCenterImpl.class.getName();

    /**
     * Keyed by the string form of the event type, and lists are created lazily by addObserver.
     */
    private Map<String, List<NotificationObserver>> observersByNotification = new HashMap<String, List<NotificationObserver>>();
    private Notification.Builder defaultNotificationBuilder;
    private NotificationManager notificationManager;

    public XappNotificationCenterImpl() {
    	// The builder is only created on Honeycomb (API 11) and later; on older releases
    	// getDefaultNotificationBuilder returns null.
    	if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
    		this.defaultNotificationBuilder = new Notification.Builder(XappAds.getInstance().getApplicationContext());
    	}
        // Both lookups here depend on XappAds already having an application context when the
        // constructor runs.
        this.notificationManager = (NotificationManager)XappAds.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void addObserver(Object observer, EventType eventType, INotificationCallback callback) {
        addObserver(observer, eventType.toString(), callback);
    }


    public void addObserver(Object observer, String notification, INotificationCallback callback) {
        List<NotificationObserver> notificationObservers = observersByNotification.get(notification);

        // The first registration for a type creates its list, and later ones append. Registering
        // the same observer twice for one type adds two entries, so its callback fires twice per
        // post.
        if(notificationObservers == null) {
            notificationObservers = new ArrayList<NotificationObserver>();
            observersByNotification.put(notification, notificationObservers);
        }

        notificationObservers.add(new NotificationObserver(observer, callback));
    }

    /**
     * Removes every registration of the observer across all event types, comparing by identity
     * rather than equals. Lists left empty stay in the map.
     */
    public void removeObserver(Object observer) {
       for(List<NotificationObserver> notificationObservers : observersByNotification.values()) {
           Iterator<NotificationObserver> i = notificationObservers.iterator();
           while(i.hasNext()) {
               NotificationObserver notificationObserver = i.next();
               if(notificationObserver.getObserver() == observer) {
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // the list is being walked.
                    i.remove();
               }
           }
       }
    }

    public void postNotification(final Event event) {
        this.postNotification(event.getEventType().toString(), event);
    }

    /**
     * A type with no list is ignored without error. Each runnable captures its observer when
     * posted, so an observer removed after this call still receives notifications that were
     * already queued.
     */
    public void postNotification(final String eventType, final Object payload) {
        Logger.d(TAG, "PostingNotification: " + eventType);
        final List<NotificationObserver> notificationObservers = observersByNotification.get(eventType);

        if(notificationObservers != null) {
            for(final NotificationObserver observer : notificationObservers) {
                // Delivery is asynchronous: each callback runs when the handler's looper reaches
                // it, not before this method returns.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        observer.getNotificationCallback().onNotification(eventType, payload);
                    }
                });
            }
        }
    }

    /**
     * Prefers the background handler and falls back to the main handler while the background one
     * is null.
     */
    private Handler getHandler() {

        return ((XappAds.getInstance().getXappThreadManager().getBackgroundHandler() == null) ? XappAds.getInstance().getXappThreadManager().getMainHandler() : XappAds.getInstance().getXappThreadManager().getBackgroundHandler());
    }

    //----------------Cleanup--------------------------//
    @SuppressWarnings("unused")
    public void reset() {
        // Swaps in a new map instead of clearing it, so a list already being iterated by a post is
        // left untouched.
        this.observersByNotification = new HashMap<String, List<NotificationObserver>>();
    }
    
    //Remove links, forward pointers that cause gc not to happen
    //----------------Cleanup--------------------------//
    public void terminate() {
        // After this, getDefaultNotificationBuilder and getNotificationManager return null, while
        // observers, the goto builder, the id and the flag are kept.
        defaultNotificationBuilder = null;
        notificationManager = null;
        
    }
    
    public Notification.Builder getDefaultNotificationBuilder() {
        return defaultNotificationBuilder;
    }

    @Override
    public Notification.Builder getGotoNotificationBuilder() {
        return gotoNotificationBuilder;
    }

    @Override
    public void setGotoNotificationBuilder(Notification.Builder builder) {
        this.gotoNotificationBuilder = builder;
    }

    @Override
    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    public void setNotifications(boolean enabled) {
        notifications = enabled;
    }

    @Override
    public boolean getNotifications() {
        return notifications;
    }

    @Override
    public int getNotificationId() {
        return notificationId;
    }

    @Override
    public void setNotificationId(int id) {
        this.notificationId = id;
    }


    /**
     * Pairs the registering object, used only as the identity key for removeObserver, with the
     * callback that actually receives posts.
     */
    private static class NotificationObserver {
        private Object observer;
        private INotificationCallback notificationCallback;

        public NotificationObserver(Object observer, INotificationCallback notificationCallback) {
            this.observer = observer;
            this.notificationCallback = notificationCallback;
        }

        public Object getObserver() {
            return observer;
        }

        public INotificationCallback getNotificationCallback() {
            return notificationCallback;
        }


    }
}
