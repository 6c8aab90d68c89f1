package com.solmetro.gd.ndkproxy.icc;

/**
 * Provider side of activation delegation: activates another application on this user's behalf.
 */
public final class ActivationDelegationProvider {

    /** Told when the user cancels the delegation. */
    public interface Callback {
        void cancel();
    }

    Callback callback = null;

    /**
     * Delegation goes to the enterprise activation server at host and port, a sign-in service that
     * is not part of this build, so nothing is sent.
     */
    void delegateActivation(String host, int port, String userId, String sessionId) {
    }
}
