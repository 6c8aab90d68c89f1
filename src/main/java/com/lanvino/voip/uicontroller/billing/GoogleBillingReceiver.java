/*
 * Receives the three in-app billing broadcasts and hands each one to BriaVoipService as an
 * explicit startService intent carrying the same extras. The purchase-state and response-code
 * actions keep their action strings, while the notify broadcast becomes a GET_PURCHASE_INFORMATION
 * request with its notification id. Every forwarded intent is tagged with an EXTRA_INTENT_SOURCE
 * string naming the path taken; unknown actions are only logged.
 */
package com.lanvino.voip.uicontroller.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvino.common.controller.billing.google.GoogleBillingConsts;
import com.lanvino.common.util.Log;
import com.lanvino.voip.controller.service.BriaVoipService;

public class GoogleBillingReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        Log.d("GoogleBillingReceiver", "onReceive() package: " + context.getPackageName() + ", action: " + action);
        
        // The constant comes first in each equals, so a null action falls through to the warning
        // branch instead of throwing.
        if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action))
        {
            String signedData = intent.getStringExtra("inapp_signed_data");
            String signature = intent.getStringExtra("inapp_signature");
            purchaseStateChanged(context, signedData, signature);
        }
        else if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action))
        {
            String notifyId = intent.getStringExtra("notification_id");
            Log.d("GoogleBillingReceiver", "onReceive() notifyId: " + notifyId);
            notify(context, notifyId);
        }
        else if ("com.android.vending.billing.RESPONSE_CODE".equals(action))
        {
            // Missing extras get fallbacks: request id -1, and the ordinal of RESULT_ERROR as the
            // response code, so an absent code is forwarded as the error value.
            long requestId = intent.getLongExtra("request_id", -1L);
            int responseCodeValue = intent.getIntExtra("response_code", GoogleBillingConsts.ResponseCode.RESULT_ERROR.ordinal());
            checkResponseCode(context, requestId, responseCodeValue);
        }
        else
        {
            Log.w("GoogleBillingReceiver", "onReceive() unexpected action: " + action);
        }
    }
    
    private void purchaseStateChanged(Context context, String signedData, String signature) 
    {
        Log.d("GoogleBillingReceiver",  "purchaseStateChanged() calling startService, package: " + context.getPackageName() + ", class: " +  BriaVoipService.class.getName());
        Intent i = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
        // setClass makes the intent explicit, so it starts BriaVoipService in this app rather than
        // being resolved by its action.
        i.setClass(context, BriaVoipService.class);
        i.putExtra("inapp_signed_data", signedData);
        i.putExtra("inapp_signature", signature);
        // The #1, #2 and #3 suffixes tell the three forwarding paths apart, and this receiver
        // instance's toString identifies which delivery sent it.
        i.putExtra("EXTRA_INTENT_SOURCE", "GoogleBillingReceiver#1 intSrcThis="+this);
        context.startService(i);
    }
    
    private void notify(Context context, String notifyId) 
    {
        Log.d("GoogleBillingReceiver",  "notify() calling startService, package: " + context.getPackageName() + ", class: " +  BriaVoipService.class.getName());
        // Unlike the other two paths, the service is sent a different action asking it to fetch
        // purchase information for the notification id, not the original broadcast action.
        Intent i = new Intent("com.lanvino.common.controller.inappbilling.GET_PURCHASE_INFORMATION");
        i.setClass(context, BriaVoipService.class);
        i.putExtra("notification_id", notifyId);
        i.putExtra("EXTRA_INTENT_SOURCE", "GoogleBillingReceiver#2 intSrcThis="+this);
        context.startService(i);
    }
    
    private void checkResponseCode(Context context, long requestId, int responseCodeValue)
    {
        Log.d("GoogleBillingReceiver", "checkResponseCode() calling startService, package: " + context.getPackageName() + ", class: " +  BriaVoipService.class.getName());
        Intent i = new Intent("com.android.vending.billing.RESPONSE_CODE");
        i.setClass(context, BriaVoipService.class);
        i.putExtra("request_id", requestId);
        i.putExtra("response_code", responseCodeValue);
        i.putExtra("EXTRA_INTENT_SOURCE", "GoogleBillingReceiver#3 intSrcThis="+this);
        context.startService(i);
    }
}
