package vallelin.sdk.callbacks;

/**
 * Interface to be used with XNC
 */
public interface INotificationCallback {

    /**
     * Sends the notification to the client
     * @param type The type of notification
     * @param object Associated object with notification
     */
	void onNotification(String type, Object object);

}
