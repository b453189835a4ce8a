package vallelin.sdk.model;

/**
 * A notification posted through the notification center: its type and an optional payload.
 */
public class Event {
    private final EventType eventType;
    private final Object payload;

    public Event(EventType eventType, Object payload) {
        this.eventType = eventType;
        this.payload = payload;
    }

    public EventType getEventType() {
        return eventType;
    }

    public Object getPayload() {
        return payload;
    }
}
