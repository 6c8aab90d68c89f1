package com.lanvino.voip.controller.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;

/**
 * Follows the Bluetooth headset's audio link while the service runs: when the headset drops the
 * link during a call played on it, the call audio goes back to the wired headset or the earpiece
 * through the phone UI controller, which shows the change.
 */
public class BluetoothBroadcastReceiver extends BroadcastReceiver {

	public boolean mRegistered = false;

	private final IController mController;
	private final IUIController mUiController;

	public BluetoothBroadcastReceiver(IController controller, IUIController uiController) {
		mController = controller;
		mUiController = uiController;
	}

	public void init(Context context) {
		context.registerReceiver(this, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
		mRegistered = true;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
		Log.d("BluetoothBroadcastReceiver", "SCO audio state " + state);
		if (state != AudioManager.SCO_AUDIO_STATE_DISCONNECTED)
			return;
		IPhoneUIEvents phone = mUiController.getPhoneUICBase().getUICtrlEvents();
		if (phone.getPhoneAudioOutput() == EPhoneAudioOutput.eBluetooth && phone.getCallCount() > 0)
			phone.setPhoneAudioOutput(mController.getPhoneCtrl().getEvents().isWiredHeadsetOn()
					? EPhoneAudioOutput.eHeadset : EPhoneAudioOutput.eEarpiece);
	}
}
