package com.solmetro.gd.ndkproxy.icc;

/**
 * Provider side of GD inter-container messaging. Its notifications go to one listener shared by
 * all providers.
 */
public final class IccProvider {

    /** Receives what the provider sends and what it is sent. */
    public interface Listener {
        void onMessageSent(String sender, String message, String[] payloads);

        void onReceiveMessage(String sender, String message, String channel, String topic, Object data,
                String[] payloads, String tag);
    }

    static Listener listener = null;
}
