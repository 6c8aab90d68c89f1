package com.lanvino.voip.controller.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Hands the device's shutdown, volume and ringer mode broadcasts to BriaVoipService as commands,
 * which its onStartCommand handles.
 */
public class ServiceCommandReceiver extends BroadcastReceiver {

	public static IntentFilter filter() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
		filter.addAction("android.media.VOLUME_CHANGED_ACTION");
		filter.addAction("android.media.RINGER_MODE_CHANGED");
		return filter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent).setClass(context, BriaVoipService.class));
	}
}
