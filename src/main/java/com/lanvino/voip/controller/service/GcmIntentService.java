/*
 * Handles Google Cloud Messaging intents on an IntentService worker thread. Data messages, while
 * the main service is running, take its controllers and post work to the main thread. That work
 * may log in to provisioning through push and enable accounts with a 40-second push timer.
 * Send-error and deleted-message types are only logged. The wake lock taken by
 * GcmBroadcastReceiver is released before returning, including for ignored messages.
 */
package com.lanvino.voip.controller.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.Log;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

    /**
     * Refreshed from the running service for each data message and read only inside the posted
     * Runnable.
     */
    private IPushCtrlActions mPushController;
    private IController mController;
    private ISettingsCtrlActions mSettingsController;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Empty extras or a wiped app skip all handling, but the wake lock is still released
        // below.
        if (!extras.isEmpty() && !MdmUtils.isAppWiped()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                logMessage("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                logMessage("Deleted messages on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // With no running service the message is only logged.
                BriaVoipService service = BriaVoipService.Instance();
                if (service != null) {
                    mController = service.GetController();
                    mPushController = (IPushCtrlActions) mController.getPushCtrl().getEvents();
                    mSettingsController = (ISettingsCtrlActions) mController.getSettingsCtrl().getEvents();

                    // Moves the controller calls from this worker thread to the main thread; the
                    // Runnable may run after onHandleIntent has returned and released the wake
                    // lock.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Push login runs only when provisioning is enabled, the user is
                            // logged out and push registration is recorded.
                            if (mSettingsController.getBool(ESetting.FeatureProvisioning)
                                    && ((IProvisioningCtrlActions) mController.getProvisioningCtrl().getEvents())
                                            .getLoginState() == EProvisioningLoginState.LoggedOut
                                    && mSettingsController.getBool(ESetting.PushRegistered)) {
                                ((IProvisioningCtrlActions) mController.getProvisioningCtrl().getEvents())
                                        .logInPush();
                            }
                            if (mSettingsController.getBool(ESetting.FeaturePush)
                                    && mSettingsController.getBool(ESetting.PushRegistered)) {

                                // A "Call" key selects enableAccounts("Call") and any other
                                // message enableAccounts(null); both start a 40000 ms (40 s) push
                                // timer.
                                if (extras.containsKey("Call")) {
                                    mPushController.enableAccounts("Call");
                                    mPushController.startPushTimer(40000);
                                } else {
                                    mPushController.enableAccounts(null);
                                    mPushController.startPushTimer(40000);
                                }
                            }
                        }
                    });
                }
                logMessage("Contents: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * All messages share one log tag and prefix.
     */
    private void logMessage(String msg) {
        Log.i("BriaGcmIntentService", "GCM message - " + msg);
    }
}
