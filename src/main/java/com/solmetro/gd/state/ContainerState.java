package com.solmetro.gd.state;

/**
 * State of the secure container. The runtime marks it wiped when it erases the container; the
 * file classes refuse all access from then on.
 */
public final class ContainerState {
    private static ContainerState instance = null;
    private volatile boolean wiped = false;

    public static synchronized ContainerState getInstance() {
        if (instance == null) {
            instance = new ContainerState();
        }
        return instance;
    }

    public boolean isWiped() {
        return wiped;
    }

    /** Called by the native runtime when it wipes the container. */
    public void setWiped(boolean wiped) {
        this.wiped = wiped;
    }
}
