// Stand-in for the audience SDK's BaseEvent: an event with its type.
package com.gemius.sdk.audience;

public abstract class BaseEvent {

    public enum EventType { FULL_PAGEVIEW }

    protected EventType eventType;

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }
}
