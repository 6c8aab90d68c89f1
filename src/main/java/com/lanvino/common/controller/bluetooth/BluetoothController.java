/*
 * Routes call audio to a Bluetooth headset. When an adapter exists and the UseBluetooth setting is
 * on, init asks for the headset profile proxy and registers a receiver for headset connection
 * changes. The proxy's onServiceConnected catches a headset that is already connected, and the
 * receiver catches later changes. Both go through onHeadsetConnected, which switches the phone
 * controller's audio output. releaseBluetooth moves audio off Bluetooth and, when asked, undoes
 * init's registration.
 */
package com.lanvino.common.controller.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;

/**
 * Follows the Bluetooth headset profile while UseBluetooth is on: a headset that connects during
 * a call takes the call audio, and when it goes the audio goes back to the earpiece or the wired
 * headset.
 */
public class BluetoothController extends RCtrlBase<IBluetoothCtrlObserver, IBluetoothCtrlActions>
		implements IBluetoothCtrlActions, BluetoothProfile.ServiceListener {
	private static final String LOG_TAG = "BluetoothController";

	private final IController mController;
	private Context mContext;
	/**
	 * Headset profile proxy; it is null until onServiceConnected and after a release, and
	 * releaseBluetooth needs it to close the proxy.
	 */
	private BluetoothHeadset mHeadset;
	private boolean mReceiverRegistered;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as disconnected; connecting and disconnecting states are
			// ignored.
			int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
			if (state == BluetoothProfile.STATE_CONNECTED)
				onHeadsetConnected(true);
			else if (state == BluetoothProfile.STATE_DISCONNECTED)
				onHeadsetConnected(false);
		}
	};

	public BluetoothController(IController controller) {
		mController = controller;
	}

	@Override
	public IBluetoothCtrlActions getEvents() {
		return this;
	}

	@Override
	public void init(Context context) {
		mContext = context;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !mController.getSettingsCtrl().getEvents().getBool(ESetting.UseBluetooth))
			return;
		adapter.getProfileProxy(context, this, BluetoothProfile.HEADSET);
		context.registerReceiver(mReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
		mReceiverRegistered = true;
	}

	@Override
	public void onServiceConnected(int profile, BluetoothProfile proxy) {
		mHeadset = (BluetoothHeadset) proxy;
		// The broadcast only reports changes, so a headset connected before init is caught here.
		if (!mHeadset.getConnectedDevices().isEmpty())
			onHeadsetConnected(true);
	}

	@Override
	public void onServiceDisconnected(int profile) {
		mHeadset = null;
	}

	private void onHeadsetConnected(boolean connected) {
		Log.d(LOG_TAG, "headset connected: " + connected);
		IPhoneCtrlEvents phone = mController.getPhoneCtrl().getEvents();
		// Audio moves to the headset only while at least one call is ongoing.
		if (connected && phone.getOngoingCallCount() > 0)
			phone.setPhoneAudioOutput(EPhoneAudioOutput.eBluetooth);
		else if (!connected)
			leaveHeadset(phone);
	}

	private void leaveHeadset(IPhoneCtrlEvents phone) {
		// Only output that is already on Bluetooth is moved, so a speaker choice survives; a
		// plugged-in wired headset wins over the earpiece.
		if (phone.getPhoneAudioOutput() == EPhoneAudioOutput.eBluetooth)
			phone.setPhoneAudioOutput(phone.isWiredHeadsetOn() ? EPhoneAudioOutput.eHeadset : EPhoneAudioOutput.eEarpiece);
	}

	@Override
	public void releaseBluetooth(boolean stopListening) {
		leaveHeadset(mController.getPhoneCtrl().getEvents());
		if (!stopListening)
			return;
		// unregisterReceiver throws for a receiver that is not registered, for example when init
		// returned early, hence the flag.
		if (mReceiverRegistered)
			mContext.unregisterReceiver(mReceiver);
		mReceiverRegistered = false;
		if (mHeadset != null)
			BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, mHeadset);
		mHeadset = null;
	}

	@Override
	public void shutDown() {
		releaseBluetooth(true);
	}
}
