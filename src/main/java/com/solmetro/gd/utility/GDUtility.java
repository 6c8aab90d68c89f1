package com.solmetro.gd.utility;

import android.util.Log;

import com.solmetro.gd.ndkproxy.enterprise.GDEAuthTokenManager;

/**
 * This is utility class for the SDK internal usage.
 */
public final class GDUtility {

    /**
     * Requests an authentication token using the given App password.
     * 
     * @param password Gd App Password.
     * @param callback Callback which is used to receive authentication token.
     */
    @Deprecated
    public final void getGDAuthToken(String password, GDAuthTokenCallback callback) {
        Log.w("", "Usage of Deprecated GD SDK API, this API will be removed in a future release");
        
        GDEAuthTokenManager.getInstance().getAuthToken(password, callback);
    }
    
    /**
     * Requests an authentication token.
     * 
     * @param serviceID      Authentication token provider app GUID/bundle id.
     * @param challenge      Optional challenge string that will be given to the token provider.
     * @param callback       Callback which is used to receive authentication token.
     */
    public final void getGDAuthToken(String serviceID, String challenge, GDAuthTokenCallback callback) {
        GDEAuthTokenManager.getInstance().getAuthToken(serviceID, challenge, callback);
    }
}
