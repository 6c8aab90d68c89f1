package com.solmetro.gd.icc.activation;

import android.content.Context;

import com.solmetro.gd.icc.GDServiceException;
import com.solmetro.gt.delegation.IccManagerFactory;
import com.solmetro.gt.delegation.ServicesException;

/**
 * Asks another GD application, the delegate, to activate this one. The request goes through the
 * ICC activation client; the delegate's answer reaches the activation callback set on it.
 */
public final class ActivationDelegateClient {
    private static ActivationDelegateClient instance = null;
    private final Context context;

    private ActivationDelegateClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ActivationDelegateClient getInstance(Context context) {
        if (instance == null) {
            instance = new ActivationDelegateClient(context);
        }
        return instance;
    }

    /**
     * Sends this application's id, name and version with the activation info and payload to the
     * delegate at the given ICC address.
     */
    public void sendActivationRequest(String delegateAddress, String appId, String appName, String appVersion,
            String activationInfo, String payload) throws GDServiceException {
        try {
            IccManagerFactory.getInstance(context, null).getActivationClient()
                    .sendActivationRequest(delegateAddress, appId, appVersion, appName, activationInfo, payload);
        } catch (ServicesException e) {
            throw new GDServiceException("activation request to " + delegateAddress + " failed", e);
        }
    }
}
