package com.solmetro.gd.utility;

/**
 * Receives the result of a GDUtility.getGDAuthToken request.
 */
public interface GDAuthTokenCallback {

    void onGDAuthTokenSuccess(String token);

    void onGDAuthTokenFailure(int errorCode, String errorMessage);
}
