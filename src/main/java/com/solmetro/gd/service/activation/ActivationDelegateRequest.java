package com.solmetro.gd.service.activation;

import android.content.Context;

/**
 * A request to have another application activate this one: the delegate's ICC address and the
 * payload handed to it.
 */
public final class ActivationDelegateRequest {
    public final Context context;
    public final String delegateAddress;
    public final String payload;

    public ActivationDelegateRequest(Context context, String delegateAddress, String payload) {
        this.context = context;
        this.delegateAddress = delegateAddress;
        this.payload = payload;
    }
}
