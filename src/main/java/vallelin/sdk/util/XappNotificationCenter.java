/*
 * Declares an event hub in which observers register callbacks per event type and posts deliver an
 * Event or a string type with a payload to them. The same object also holds notification builders,
 * the system notification manager, an on/off flag and a notification id.
 */
package vallelin.sdk.util;

import android.app.Notification;
import android.app.NotificationManager;

import vallelin.sdk.callbacks.INotificationCallback;
import vallelin.sdk.model.Event;
import vallelin.sdk.model.EventType;

public interface XappNotificationCenter {

    public void addObserver(Object observer, EventType eventType, INotificationCallback notificationCallback);

    public void postNotification(Event event);

    public void postNotification(String eventType, Object payload);

    public Notification.Builder getDefaultNotificationBuilder();

    public Notification.Builder getGotoNotificationBuilder();

    public void setGotoNotificationBuilder(Notification.Builder builder);

    public NotificationManager getNotificationManager();

    public void setNotifications(boolean enabled);

    public boolean getNotifications();

    public int getNotificationId();

    public void setNotificationId(int id);
}
