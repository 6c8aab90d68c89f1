package com.solmetro.gd.ndkproxy.enterprise;

import com.solmetro.gd.ndkproxy.NativeExecutionHandler;
import com.solmetro.gd.utility.GDAuthTokenCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Requests authentication tokens from the enterprise server through the native runtime. Native
 * code answers each request through onAuthToken or onAuthTokenError.
 */
public final class GDEAuthTokenManager {
    private static GDEAuthTokenManager instance = null;
    private final Map<Integer, GDAuthTokenCallback> callbacks = new ConcurrentHashMap<Integer, GDAuthTokenCallback>();
    private final AtomicInteger nextRequest = new AtomicInteger(1);

    public static synchronized GDEAuthTokenManager getInstance() {
        if (instance == null) {
            instance = new GDEAuthTokenManager();
        }
        return instance;
    }

    /** A token for this application, proven by the application password. */
    public void getAuthToken(String password, GDAuthTokenCallback callback) {
        request(null, null, password, callback);
    }

    /** A token for the given service, with the challenge text handed to its provider. */
    public void getAuthToken(String serviceId, String challenge, GDAuthTokenCallback callback) {
        request(serviceId, challenge, null, callback);
    }

    private void request(String serviceId, String challenge, String password, GDAuthTokenCallback callback) {
        final int requestId = nextRequest.getAndIncrement();
        callbacks.put(Integer.valueOf(requestId), callback);
        synchronized (NativeExecutionHandler.nativeLock) {
            ndkGetAuthToken(requestId, serviceId, challenge, password);
        }
    }

    private native void ndkGetAuthToken(int requestId, String serviceId, String challenge, String password);

    // Called from native code
    private void onAuthToken(int requestId, String token) {
        final GDAuthTokenCallback callback = callbacks.remove(Integer.valueOf(requestId));
        if (callback != null) {
            callback.onGDAuthTokenSuccess(token);
        }
    }

    // Called from native code
    private void onAuthTokenError(int requestId, int errorCode, String errorMessage) {
        final GDAuthTokenCallback callback = callbacks.remove(Integer.valueOf(requestId));
        if (callback != null) {
            callback.onGDAuthTokenFailure(errorCode, errorMessage);
        }
    }
}
