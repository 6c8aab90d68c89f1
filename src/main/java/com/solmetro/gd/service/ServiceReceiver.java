/*
 * Broadcast receiver that ignores the context and forwards each received intent to the static
 * ServiceBroadcastHandler.handleBroadcast, together with the handler instance it was built with.
 */
package com.solmetro.gd.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ServiceReceiver extends BroadcastReceiver
{
    final ServiceBroadcastHandler handler;

    ServiceReceiver(ServiceBroadcastHandler servicebroadcasthandler)
    {
        super();
        handler = servicebroadcasthandler;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        ServiceBroadcastHandler.handleBroadcast(handler, intent);
    }
}
