package com.solmetro.gd.ndkproxy.icc;

/**
 * Consumer side of GD inter-container messaging, with its own listener.
 */
public final class IccConsumer {

    /** Receives what the consumer sends and what it is sent. */
    public interface Listener {
        void onMessageSent(String target, String message, String[] payloads);

        void onReceiveMessage(String sender, Object data, String[] payloads, String tag);
    }

    Listener listener = null;
}
