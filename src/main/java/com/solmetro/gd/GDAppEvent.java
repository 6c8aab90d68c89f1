/*
 * Immutable value that pairs a message with a result code and an event type. Equality, hashing and
 * the text form each use all three fields.
 */
package com.solmetro.gd;

/**
 * An application event with a message, a result code and a type.
 */
public final class GDAppEvent {

    private final String message;
    private final GDAppResultCode resultCode;
    private final GDAppEventType eventType;

    public GDAppEvent(String message, GDAppResultCode resultCode, GDAppEventType eventType) {
        this.message = message;
        this.resultCode = resultCode;
        this.eventType = eventType;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if ((obj == null) || !(obj instanceof GDAppEvent)) return false;

        GDAppEvent event = (GDAppEvent) obj;
        // Result codes compare by reference, so two events match only when they hold the same
        // result code object.
        if (resultCode != event.resultCode) return false;

        // A null message equals only another null message; otherwise String.equals compares the
        // text.
        if (message == null)
        {
            if (null != event.message) return false;
        }
        else if (!message.equals(event.message)) return false;

        return eventType == event.eventType;
    }

    /**
     * Getter for {@link GDAppEventType}
     */
    public final GDAppEventType getEventType() {
        return eventType;
    }

    /**
     * Getter for message
     */
    public final String getMessage() {
        return message;
    }

    /**
     * Getter for {@link GDAppResultCode}
     */
    public final GDAppResultCode getResultCode() {
        return resultCode;
    }

    @Override
    public final int hashCode() {
        // Hashes the same three fields equals checks, counting null as 0, so equal events hash
        // alike; all-null fields give 31*31*31 = 29791.
        int hash = 31 + ((resultCode == null) ? 0 : resultCode.hashCode());
        hash = 31 * hash + ((message == null) ? 0 : message.hashCode());
        hash = 31 * hash + ((eventType == null) ? 0 : eventType.hashCode());
        return hash;
    }

    @Override
    public final String toString() {
        // A null message prints as null inside the quotes.
        return "GDAppEvent:" + "type=" + eventType + ":code=" + resultCode + ":\"" + message + "\"";
    }
}
