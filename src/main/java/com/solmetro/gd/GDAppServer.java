package com.solmetro.gd;

/**
 * A server endpoint of a service provider.
 */
public final class GDAppServer {
    public final String server;
    public final int port;
    public final int priority;

    public GDAppServer(String server, int port, int priority) {
        this.server = server;
        this.port = port;
        this.priority = priority;
    }
}
